/*
 * Base for fragments that inflate a layout chosen by the subclass and share the filter manager
 * singleton. The manager is fetched on first view creation unless one was injected earlier through
 * setFilterManager. Filter state is saved through persist when the fragment is destroyed, and also
 * on stop when the application reports it is in the background. View teardown unbinds the root
 * view and runs the app-wide cleaner before the superclass destroys the view.
 */
package com.elvaren.android.filter.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.base.BaseApplication;
import com.elvaren.base.ui.BaseFragment;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.ViewUnbinder;
import com.elvaren.base.util.log.Logger;

public abstract class BaseFilterFragment extends BaseFragment
{

    private FilterManager filterManager = null;
    private View rootView;

    @LayoutRes
    public abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(getLayoutId(), container, false);

        // A manager injected through setFilterManager before the view exists is kept. Only a null
        // field is filled from the singleton, and getInstance can itself return null if getContext
        // is null before the singleton was first built.
        if (this.filterManager == null)
        {
            filterManager = FilterManager.getInstance(getContext());
        }


        return rootView;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();


        // Persisting is skipped rather than failing when no manager was ever obtained.
        if (getFilterManager() != null)
        {
            getFilterManager().persist();
        }

    }


    @Override
    public void onDestroyView()
    {
        ViewUnbinder.unbind(rootView);
        AppCleaner.clean();
        super.onDestroyView();
    }

    @Override
    public void detachFragment()
    {
        Logger.debug("HJ", "detachFragment");
        super.detachFragment();

    }


    @Override
    public void onStop()
    {
        super.onStop();

        // Each link is checked in turn, so a detached fragment, or an application that is not a
        // BaseApplication, skips persisting instead of failing on the cast.
        if (
                getActivity() != null
                        && getActivity().getApplication() != null
                        && getActivity().getApplication() instanceof BaseApplication
                        && ((BaseApplication) getActivity().getApplication()).getStatus() == BaseApplication.AppStatus.BACKGROUND
                )
        {
            if (getFilterManager() != null)
            {
                getFilterManager().persist();
            }

        }

    }


    protected FilterManager getFilterManager()
    {
        return filterManager;
    }

    public void setFilterManager(FilterManager filterManager)
    {
        this.filterManager = filterManager;
    }


}

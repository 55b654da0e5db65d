/*
 * Maps one SettingFragment.Setting onto a list row and sends taps on the row back to that setting.
 * On each bind, bindViewHolder reads the title, value, icon and type, and picks the state image
 * from the type. Each bind also resets the row's enabled state, alpha and click listener. A tap
 * goes to onItemClick, which chooses the Setting method to call from the same type.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.teacorp.foodcam.R;

import java.util.List;

/**
 * One row of the settings list, showing a {@link SettingFragment.Setting}: an option row (type 1)
 * is checked while its choice is the active one, a toggle row (2) shows its on/off state, a button
 * (3) or banner (4) row acts on a tap.
 */
public class SettingAdapterItem extends AbstractFlexibleItem<SettingAdapterItem.SettingViewHolder> {
    private SettingFragment.Setting setting;

    public SettingAdapterItem(SettingFragment.Setting setting) {
        // Selection, dragging and swiping are off, as for the category header, so a row only
        // reacts through its own click listener.
        setSelectable(false);
        setDraggable(false);
        setSwipeable(false);

        this.setting = setting;
    }

    public SettingFragment.Setting getSetting() {
        return setting;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.line_setting_item;
    }

    @Override
    public SettingViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new SettingViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, SettingViewHolder holder, int position, List payloads) {
        holder.titleView.setText(setting.getTitle());

        // A null value hides the value view and the title stands alone. An empty string still
        // leaves the view visible.
        String value = setting.getValue();
        holder.valueView.setText(value);
        holder.valueView.setVisibility(value != null ? View.VISIBLE : View.GONE);

        holder.iconView.setImageDrawable(setting.getIcon());
        holder.iconView.setVisibility(setting.getIcon() != null ? View.VISIBLE : View.GONE);

        // Only toggle rows (type 2) can be disabled. Option rows and every other type are always
        // bound enabled at full opacity.
        boolean disabled = false;
        switch (setting.getType()) {
            case 1:
                holder.stateView.setImageResource(setting.isChecked() ? R.drawable.pic_ic_cb_sel : R.drawable.pic_ic_cb);
                holder.stateView.setVisibility(View.VISIBLE);
                break;
            case 2:
                disabled = setting.isDisabled();
                holder.stateView.setImageResource(setting.isOn() ? R.drawable.setting_ic_toggle_on : R.drawable.setting_ic_toggle_off);
                holder.stateView.setVisibility(View.VISIBLE);
                break;
            default:
                holder.stateView.setVisibility(View.GONE);
                break;
        }
        // Enabled state and alpha are set on every bind because holders are reused. For example, a
        // holder last used for a disabled toggle (alpha 0.4) and then bound to an option row goes
        // back to enabled with alpha 1.
        holder.itemView.setEnabled(!disabled);
        holder.itemView.setAlpha(disabled ? 0.4f : 1f);

        // The listener is replaced on each bind, so a reused holder always acts on the setting it
        // is showing now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick();
            }
        });
    }

    /**
     * An option choice is applied and its sibling choices redrawn; a toggle flips the state it
     * shows and the row is redrawn; other rows do their own action.
     */
    private void onItemClick() {
        switch (setting.getType()) {
            case 1:
                setting.applyOption(false);
                break;
            case 2:
                // isDisabled is read again at tap time instead of relying on the state from the
                // last bind.
                if (!setting.isDisabled()) {
                    setting.applyBoolean(!setting.isOn());
                    // The new state only shows after a redraw. For example, a toggle that was on
                    // is set off by applyBoolean(false) and then redrawn with the off image.
                    setting.refreshView();
                }
                break;
            default:
                setting.onClick();
                break;
        }
    }

    public class SettingViewHolder extends FlexibleViewHolder {
        private ImageView iconView;
        private ImageView stateView;
        private TextView titleView;
        private TextView valueView;

        public SettingViewHolder(View view, FlexibleAdapter adapter) {
            // Unlike the category header, this holder uses the two-argument constructor.
            super(view, adapter);
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            stateView = (ImageView) view.findViewById(R.id.iv_state);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            valueView = (TextView) view.findViewById(R.id.tv_value);
        }
    }
}

/*
 * Loads and prepares the assets that the image filters need and keeps them in one shared instance.
 * initFilters reads each raw resource whose field name in EngineResources.RawResources mentions
 * vert or frag and decrypts it with AES using a key from the native library. registerShader then
 * stores the text, with placeholder names rewritten, into static source fields of the filter
 * classes. setupFilter calls initFilters first, then releases bitmaps from the previous setup and
 * applies lookup and exposure modes to the given ImageAdjustFilter. loadFilterBitmap decodes a
 * bitmap from a raw resource after dropping byte runs whose positions come from the native
 * library. preloadFilters runs the same initialisation on an IO thread ahead of time.
 */
package com.elvaren.android.engine.filter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.EngineResources;
import com.elvaren.base.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FilterManager {
    /**
     * Created lazily by getInstance on its first call; every method here works on this one shared
     * object.
     */
    private static FilterManager instance = null;
    /**
     * Filled once from the native library: entries at even indexes of its array become offsets and
     * those at odd indexes become sizes, so index i of both lists describes one skipped run.
     */
    private ArrayList<Integer> filterOffsets = new ArrayList<Integer>();
    private ArrayList<Integer> filterSizes = new ArrayList<Integer>();
    private ImageAdjustFilter currentFilter;
    private Layer layer;
    /**
     * Lookup bitmap from the last setupFilter; it is recycled at the next setup unless the same
     * bitmap is passed again.
     */
    private Bitmap lookupBitmap;
    private Resources resources;
    private PosterizeEdgeFilter textureA;
    private PosterizeEdgeFilter textureB;
    /**
     * These four bitmaps are recycled and cleared at the start of each setupFilter.
     */
    private Bitmap cachedBitmapA;
    private Bitmap cachedBitmapB;
    private Bitmap cachedBitmapC;
    private Bitmap cachedBitmapD;
    /**
     * Observer whose onComplete is called by cancelTask when a preload finishes, if one is set.
     */
    private Observer task;
    /**
     * Set once by initFilters and never cleared, so shader loading runs at most once per instance.
     */
    private boolean initialized;
    private boolean preloaded = false;

    public static FilterManager getInstance() {
        if(instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    /**
     * Builds nothing and always returns null; setupFilter does the actual work.
     */
    @Deprecated
    public CameraEngineView createFilter(Context context, int previewWidth, String name, ImageAdjustFilter filter, boolean applyExposure) {
        return null;
    }

    /**
     * 사용하고저하는 이펙트 필터 값들을 엔진에 셋팅하고 값과 함께 요소들을 반환한다.
     */
    public CameraEngineView setupFilter(Context context, ImageAdjustFilter filter, boolean applyExposure, Bitmap newLookupBitmap) {
        //필터 쉐이더로드
        initFilters(context);
        //비트맵 초기화
        if (lookupBitmap != null) {
            // Bitmaps from the previous setup are recycled before the fields are reused, so their
            // native pixel memory is released now and not left for the garbage collector; a
            // lookup bitmap handed in again is kept.
            if (lookupBitmap != newLookupBitmap) {
                lookupBitmap.recycle();
            }
            lookupBitmap = null;
        }

        if (cachedBitmapA != null) {
            cachedBitmapA.recycle();
            cachedBitmapA = null;
        }
        if (cachedBitmapB != null) {
            cachedBitmapB.recycle();
            cachedBitmapB = null;
        }
        if (cachedBitmapC != null) {
            cachedBitmapC.recycle();
            cachedBitmapC = null;
        }
        if (cachedBitmapD != null) {
            cachedBitmapD.recycle();
            cachedBitmapD = null;
        }

        // 리소스 초기화
        if (resources == null) {
            // Only the first context's resources are kept; later calls with another context reuse
            // them.
            resources = context.getResources();
        }
        currentFilter = filter;
        // The chain is built before the modes below are applied, and those modes are set on the
        // same currentFilter object that the chain was given.
        FilterChain chain = new FilterChain(currentFilter);
        //룩업 비트맵값 초기화
        if (newLookupBitmap != null && !newLookupBitmap.isRecycled()) {
            // Reached only for a live bitmap; a null or recycled one leaves lookupBitmap null and
            // LOOKUP unapplied.
            lookupBitmap = newLookupBitmap;
            currentFilter.applyMode(ImageAdjustFilter.Mode.LOOKUP, lookupBitmap);
        }

        // EXPOSURE is applied after LOOKUP when both are requested.
        if (applyExposure) {
            currentFilter.applyMode(ImageAdjustFilter.Mode.EXPOSURE);
        }
        return chain;
    }

    public ImageAdjustFilter getFilter() {
        return currentFilter;
    }

    public Layer getLayer() {
        return layer;
    }

    public PosterizeEdgeFilter getTextureA() {
        return textureA;
    }

    public PosterizeEdgeFilter getTextureB() {
        return textureB;
    }

    /**
     * raw 리소스 안의 필터 파일을 로드하는 함수
     */
    public Bitmap loadFilterBitmap(Resources res, int rawId) {
        // Returns null when res is null, when the native library gives no offsets or sizes, when
        // reading fails before decoding, or when BitmapFactory cannot decode the bytes.
        Bitmap bitmap = null;
        if (res == null) {
            return bitmap;
        }
        //최초로 필터를 호출할때 호출된다.
        if (filterOffsets.size() == 0 ) {
            // Runs only while no offsets are stored; for example, a native array 0, 16, 3, 8 gives
            // offsets 0 and 3 with sizes 16 and 8, and an odd-length array leaves one offset
            // without a size.
            int[] sizes = ImageNativeLibrary.loadCandyFilters();
            for (int i = 0; i < sizes.length; i++) {
                if (i % 2 == 0) {
                    filterOffsets.add(sizes[i]);
                } else {
                    filterSizes.add(sizes[i]);
                }
                Logger.e("loadFilter init " + sizes[i]);
            }
        }

        if (filterOffsets.size() == 0) {
            return bitmap;
        }

        if (filterSizes.size() == 0) {
            return bitmap;
        }

        // Working copies are made because matched entries are removed as the stream is read, while
        // the fields must stay whole for the next call.
        ArrayList<Integer> offsetList = new ArrayList<>();
        offsetList.addAll(filterOffsets);

        ArrayList<Integer> sizeList = new ArrayList<>();
        sizeList.addAll(filterSizes);

        // This open sits outside the try, so an unknown rawId throws Resources.NotFoundException
        // to the caller instead of returning null.
        InputStream fis = res.openRawResource(rawId);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];

        try {
            // position counts read calls, not bytes, so offsets are measured in reads of up to
            // 1024 bytes each, and the byte position of each skip depends on how many bytes each
            // read returned.
            int position = 0;

            // 지정된 블록 위치마다 끼워진 바이트를 건너뛴다.
            int skipOffset = offsetList.get(0);
            // An offset of 0 means a run at the very start, which is skipped before the first read
            // and dropped from the lists; only the first entry is checked here.
            if (0 == skipOffset) {
                int skipSize = sizeList.get(0);
                fis.skip(skipSize);

                offsetList.remove(0);
                sizeList.remove(0);
            }

            while((nRead = fis.read(data)) != -1) {
                buffer.write(data, 0, nRead);
                position++;

                if (offsetList.size() > 0 && sizeList.size() > 0) {
                    // Trace with offsets 3 and 7: after the third read that run's size in bytes is
                    // skipped and the entry removed, so the next match waits for position 7;
                    // entries are matched strictly in list order.
                    if (position == offsetList.get(0)) {
                        int skipSize = sizeList.get(0);
                        fis.skip(skipSize);

                        offsetList.remove(0);
                        sizeList.remove(0);
                    }
                }
            }
            byte[] encodedBytes = buffer.toByteArray();
            if (encodedBytes != null) {
                // decodeByteArray returns null when the collected bytes are not a decodable image.
                bitmap = BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.length);
            }
            buffer.close();
            fis.close();

        } catch (Exception e) {
            // Any failure while reading, decoding or closing is logged, and the method returns the
            // bitmap decoded so far, which is null unless decoding had finished.
            Logger.e("loadFilter error : " + e.getLocalizedMessage());
        }

        return bitmap;
    }

    /**
     * Signals completion to the stored observer; with no observer set it does nothing.
     */
    private void cancelTask() {
        if (task != null) {
            task.onComplete();
        }
    }

    public void preloadFilters(final Context context) {
        // This check reads initialized without the lock, so it only avoids starting a thread when
        // loading is already known to be done; initFilters repeats the check under its lock.
        if (!initialized) {
            // The emitter never emits, so the subscribe call with no callbacks only triggers the
            // work, and observeOn has nothing to deliver to the main thread.
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> subscriber) {
                    Logger.e("ifilter thread 1-1");
                    // initFilters is synchronized, so a setupFilter call on another thread blocks
                    // until this load has finished.
                    getInstance().initFilters(context);
                    Logger.e("ifilter thread 2");
                    // preloaded becomes true once initFilters returns, whether the shaders were
                    // registered or the load failed.
                    preloaded = true;
                    cancelTask();
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe();
        }
    }
    /**
     * The flag is set before any work, so a failed or partly finished load is never retried; a
     * concurrent caller waits until the running load has finished.
     */
    public synchronized void initFilters(Context context) {
        if (!initialized) {
            initialized = true;

            Logger.e("init filters start");

            try {
                // With a null key each shader file is still read, but none is decrypted or
                // registered.
                byte[] key = ImageNativeLibrary.loadFilterStringKey();

                // Reflection lists the public fields of EngineResources.RawResources, and each
                // field name is used as a raw resource name; the order returned by getFields is
                // unspecified.
                Field[] fields = EngineResources.RawResources.class.getFields();
                for (int i = 0; i < fields.length; i++) {
                    String filterKey = fields[i].getName();
                    // Any name containing vert or frag is loaded, though registerShader only
                    // stores names containing _vert or _frag that match one of its exact names.
                    if(filterKey.contains("vert") || filterKey.contains("frag")) {
                        // getIdentifier returns 0 for an unknown name and openRawResource then
                        // throws; the catch below ends the whole loop, so shaders after a failing
                        // one stay unregistered.
                        InputStream shaderStream = context.getResources().openRawResource
                                (context.getResources().getIdentifier(filterKey, "raw", context.getPackageName()));
                        // available() is taken as the whole file length, and the file is filled by
                        // a single read.
                        byte[] shader = new byte[shaderStream.available()];
                        shaderStream.read(shader);
                        shaderStream.close();

                        if (key != null) {
                            byte[] result = decryptShader(key, shader);
                            // The decrypted bytes are turned into text with the platform default
                            // charset.
                            String shaderString = new String(result);
                            registerShader(filterKey, shaderString);
                        }
                    }
                }

                Logger.log("init filters success");
            } catch(Exception e) {
                Logger.e("init filters fail " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * 복호화된 쉐이더 문자열을 이름에 맞는 필터 필드에 등록한다.
     */
    private void registerShader(String shaderName, String shaderString) {
        // Null or empty text leaves the target field as it was.
        if (shaderString == null || shaderString.isEmpty()) {
            return;
        }
        // Dispatch is by substring first, then by exact name ignoring case, and a name in neither
        // list is ignored; for example, ssf_frag_body contains _frag, so it is handled in the
        // second branch.
        if (shaderName.contains("_vert")) {
            if (shaderName.equalsIgnoreCase("de_vert")) {
                ImageAdjustFilter.vertexDeclaration = shaderString;
            } else if (shaderName.equalsIgnoreCase("main_start_vert")) {
                ImageAdjustFilter.vertexMainStart = shaderString;
            } else if (shaderName.equalsIgnoreCase("main_end_vert")) {
                ImageAdjustFilter.vertexMainEnd = shaderString;
            } else if (shaderName.equalsIgnoreCase("bb_ss_vert")) {
                BilateralBlurWidthFilter.vertexSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("bb_ss_v_vert")) {
                SkinSmoothHeightFilter.vertexSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("bb_ss_h_vert")) {
                SkinSmoothWidthFilter.vertexSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("sts_vert")) {
                // Each }; in the source is rewritten to }, removing the semicolon after every
                // closing brace before the text is stored.
                SparkleFilter.vertexSource = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("ssf_vert_head")) {
                StickerFilter.vertexSourcePrefix = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("ssf_vert_declaration")) {
                StickerFilter.vertexSourceSuffix = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("ssf_vert_body")) {
                StickerFilter.fragmentSourcePrefix = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("ssf_vert_body_variable")) {
                StickerFilter.fragmentSourceSuffix = shaderString.replace("};", "}");
            }

        } else if (shaderName.contains("_frag")) {
            if (shaderName.equalsIgnoreCase("de_frag")) {
                ImageAdjustFilter.fragmentDeclaration = shaderString;
            } else if (shaderName.equalsIgnoreCase("main_start_frag")) {
                ImageAdjustFilter.fragmentMainStart = shaderString;
            } else if (shaderName.equalsIgnoreCase("main_end_frag")) {
                ImageAdjustFilter.fragmentMainEnd = shaderString;
            } else if (shaderName.equalsIgnoreCase("exposure_de_frag")) {
                // Every occurrence of the shared placeholder fragTexture becomes exposure, so the
                // declaration and main part stored as a pair refer to the same effect-specific
                // name, distinct from other effects' names.
                ImageAdjustFilter.exposureDeclaration = shaderString.replace("fragTexture", "exposure");
            } else if (shaderName.equalsIgnoreCase("exposure_main_frag")) {
                ImageAdjustFilter.exposureMain = shaderString.replace("fragTexture", "exposure");
            } else if (shaderName.equalsIgnoreCase("contrast_de_frag")) {
                ImageAdjustFilter.contrastDeclaration = shaderString.replace("fragTexture", "contrast");
            } else if (shaderName.equalsIgnoreCase("contrast_main_frag")) {
                ImageAdjustFilter.contrastMain = shaderString.replace("fragTexture", "contrast");
            } else if (shaderName.equalsIgnoreCase("brighteness_de_frag")) {
                ImageAdjustFilter.brightnessDeclaration = shaderString.replace("fragTexture", "brightness");
            } else if (shaderName.equalsIgnoreCase("brighteness_main_frag")) {
                ImageAdjustFilter.brightnessMain = shaderString.replace("fragTexture", "brightness");
            } else if (shaderName.equalsIgnoreCase("invert_main_frag")) {
                // This piece and the next two are stored without renaming.
                ImageAdjustFilter.invertMain = shaderString;
            } else if (shaderName.equalsIgnoreCase("sg_main_frag")) {
                ImageAdjustFilter.sgMain = shaderString;
            } else if (shaderName.equalsIgnoreCase("scc_main_frag")) {
                ImageAdjustFilter.sccMain = shaderString;
            } else if (shaderName.equalsIgnoreCase("saturation_de_frag")) {
                ImageAdjustFilter.saturationDeclaration = shaderString.replace("fragTexture", "saturation");
            } else if (shaderName.equalsIgnoreCase("saturation_main_frag")) {
                ImageAdjustFilter.saturationMain = shaderString.replace("fragTexture", "saturation");
            } else if (shaderName.equalsIgnoreCase("vignette_de_frag")) {
                // Six placeholders are renamed with a vignette prefix; the preview variants below
                // use the same placeholders with a previewVignette prefix, so the two vignettes
                // get distinct names.
                ImageAdjustFilter.vignetteDeclaration = shaderString.replace("fragVal1", "vignetteCenter")
                        .replace("fragValR", "vignetteColorR").replace("fragValG", "vignetteColorG")
                        .replace("fragValB", "vignetteColorB").replace("fragVal3", "vignetteStart")
                        .replace("fragVal4", "vignetteEnd");
            } else if (shaderName.equalsIgnoreCase("vignette_main_frag")) {
                ImageAdjustFilter.vignetteMain = shaderString.replace("fragVal1", "vignetteCenter")
                        .replace("fragValR", "vignetteColorR").replace("fragValG", "vignetteColorG")
                        .replace("fragValB", "vignetteColorB").replace("fragVal3", "vignetteStart")
                        .replace("fragVal4", "vignetteEnd");
            } else if (shaderName.equalsIgnoreCase("preview_vignette_de_frag")) {
                ImageAdjustFilter.previewVignetteDeclaration = shaderString.replace("fragVal1", "previewVignetteCenter")
                        .replace("fragValR", "previewVignetteColorR").replace("fragValG", "previewVignetteColorG")
                        .replace("fragValB", "previewVignetteColorB").replace("fragVal3", "previewVignetteStart")
                        .replace("fragVal4", "previewVignetteEnd");
            } else if (shaderName.equalsIgnoreCase("preview_vignette_main_frag")) {
                ImageAdjustFilter.previewVignetteMain = shaderString.replace("fragVal1", "previewVignetteCenter")
                        .replace("fragValR", "previewVignetteColorR").replace("fragValG", "previewVignetteColorG")
                        .replace("fragValB", "previewVignetteColorB").replace("fragVal3", "previewVignetteStart")
                        .replace("fragVal4", "previewVignetteEnd");
            } else if (shaderName.equalsIgnoreCase("ds_de_frag")) {
                // Two-value effects map fragVal1 and fragVal2 onto their own names; the pixelate,
                // cross-hatch, texel and sharpen pairs below follow the same pattern, with sharpen
                // adding fragVal3.
                ImageAdjustFilter.sdDeclaration = shaderString.replace("fragVal1", "sdCenter")
                        .replace("fragVal2", "sdIntensity");
            } else if (shaderName.equalsIgnoreCase("ds_main_frag")) {
                ImageAdjustFilter.sdMain = shaderString.replace("fragVal1", "sdCenter")
                        .replace("fragVal2", "sdIntensity");
            } else if (shaderName.equalsIgnoreCase("ip_de_frag")) {
                ImageAdjustFilter.pixelateDeclaration = shaderString.replace("fragVal1", "pixelFractionalWidthOfPixel")
                        .replace("fragVal2", "pixelAspectRatio");
            } else if (shaderName.equalsIgnoreCase("ip_main_frag")) {
                ImageAdjustFilter.pixelateMain = shaderString.replace("fragVal1", "pixelFractionalWidthOfPixel")
                        .replace("fragVal2", "pixelAspectRatio");
            } else if (shaderName.equalsIgnoreCase("cs_de_frag")) {
                ImageAdjustFilter.crossHatchDeclaration = shaderString.replace("fragVal1", "crossHatchSpacing")
                        .replace("fragVal2", "crossHatchLineWidth");
            } else if (shaderName.equalsIgnoreCase("cs_main_frag")) {
                ImageAdjustFilter.crossHatchMain = shaderString.replace("fragVal1", "crossHatchSpacing")
                        .replace("fragVal2", "crossHatchLineWidth");
            } else if (shaderName.equalsIgnoreCase("ks_de_frag")) {
                ImageAdjustFilter.texelDeclaration = shaderString.replace("fragVal1", "texelWidth")
                        .replace("fragVal2", "texelHeight");
            } else if (shaderName.equalsIgnoreCase("ks_main_frag")) {
                ImageAdjustFilter.texelMain = shaderString.replace("fragVal1", "texelWidth")
                        .replace("fragVal2", "texelHeight");
            } else if (shaderName.equalsIgnoreCase("hs_de_frag")) {
                ImageAdjustFilter.sharpenDeclaration = shaderString.replace("fragVal1", "simageWidthFactor")
                        .replace("fragVal2", "simageHeightFactor").replace("fragVal3", "sharpness");
            } else if (shaderName.equalsIgnoreCase("hs_main_frag")) {
                ImageAdjustFilter.sharpenMain = shaderString.replace("fragVal1", "simageWidthFactor")
                        .replace("fragVal2", "simageHeightFactor").replace("fragVal3", "sharpness");
            } else if (shaderName.equalsIgnoreCase("ul_de_frag")) {
                // The lookup pair renames both a texture placeholder and fragVal1, the latter to
                // lookup_intensity.
                ImageAdjustFilter.lookupDeclaration = shaderString.replace("fragTexture", "lookupTexture")
                        .replace("fragVal1", "lookup_intensity");
            } else if (shaderName.equalsIgnoreCase("ul_main_frag")) {
                ImageAdjustFilter.lookupMain = shaderString.replace("fragTexture", "lookupTexture")
                        .replace("fragVal1", "lookup_intensity");
            } else if (shaderName.equalsIgnoreCase("bn_de_frag")) {
                // Each blend pair gets its own texture name, nblendTexture here, so no two blend
                // pieces share one texture name.
                ImageAdjustFilter.nblendDeclaration = shaderString.replace("fragTexture", "nblendTexture");
            } else if (shaderName.equalsIgnoreCase("bn_main_frag")) {
                ImageAdjustFilter.nblendMain = shaderString.replace("fragTexture", "nblendTexture");
            } else if (shaderName.equalsIgnoreCase("bl_de_frag")) {
                ImageAdjustFilter.lblendDeclaration = shaderString.replace("fragTexture", "lblendTexture");
            } else if (shaderName.equalsIgnoreCase("bl_main_frag")) {
                ImageAdjustFilter.lblendMain = shaderString.replace("fragTexture", "lblendTexture");
            } else if (shaderName.equalsIgnoreCase("bo_de_frag")) {
                ImageAdjustFilter.oblendDeclaration = shaderString.replace("fragTexture", "oblendTexture");
            } else if (shaderName.equalsIgnoreCase("bo_main_frag")) {
                ImageAdjustFilter.oblendMain = shaderString.replace("fragTexture", "oblendTexture");
            } else if (shaderName.equalsIgnoreCase("bm_de_frag")) {
                ImageAdjustFilter.mblendDeclaration = shaderString.replace("fragTexture", "mblendTexture");
            } else if (shaderName.equalsIgnoreCase("bm_main_frag")) {
                ImageAdjustFilter.mblendMain = shaderString.replace("fragTexture", "mblendTexture");
            } else if (shaderName.equalsIgnoreCase("bsl_de_frag")) {
                ImageAdjustFilter.slblendDeclaration = shaderString.replace("fragTexture", "slblendTexture");
            } else if (shaderName.equalsIgnoreCase("bsl_main_frag")) {
                ImageAdjustFilter.slblendMain = shaderString.replace("fragTexture", "slblendTexture");
            } else if (shaderName.equalsIgnoreCase("bs_de_frag")) {
                ImageAdjustFilter.sblendDeclaration = shaderString.replace("fragTexture", "sblendTexture");
            } else if (shaderName.equalsIgnoreCase("bs_main_frag")) {
                ImageAdjustFilter.sblendMain = shaderString.replace("fragTexture", "sblendTexture");
            } else if (shaderName.equalsIgnoreCase("bh_de_frag")) {
                ImageAdjustFilter.hblendDeclaration = shaderString.replace("fragTexture", "hblendTexture");
            } else if (shaderName.equalsIgnoreCase("bh_main_frag")) {
                ImageAdjustFilter.hblendMain = shaderString.replace("fragTexture", "hblendTexture");
            } else if (shaderName.equalsIgnoreCase("ss_de_frag")) {
                // The super-sample pieces and the whole-filter sources below are stored unchanged,
                // except where a }; rewrite is applied.
                ImageAdjustFilter.superSampleDeclaration = shaderString;
            } else if (shaderName.equalsIgnoreCase("ss_main_frag")) {
                ImageAdjustFilter.superSampleMain = shaderString;
            } else if (shaderName.equalsIgnoreCase("ss7_frag")) {
                SuperSample7Filter.fragmentSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("ss8_frag")) {
                SuperSample8Filter.fragmentSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("bb_ss_frag")) {
                BilateralBlurWidthFilter.fragmentSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("bb_ss_v_frag")) {
                SkinSmoothHeightFilter.fragmentSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("bb_ss_h_frag")) {
                SkinSmoothWidthFilter.fragmentSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("bti_ss2_frag")) {
                SkinToneFilter.fragmentSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("fl_frag")) {
                FaceSlimFilter.fragmentSource = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("eb_frag")) {
                DualBulgeFilter.fragmentSource = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("lfts_frag")) {
                FaceSlimTransposedFilter.fragmentSource = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("ss2_frag")) {
                StarFilter.fragmentSource = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("ssf_frag_head")) {
                StickerFilter.fragmentSourceAlt = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("ssf_frag_declaration")) {
                StickerFilter.fragmentSourceExtra = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("ssf_frag_body")) {
                StickerFilter.vertexSourceAlt = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("ssf_frag_body_variable")) {
                StickerFilter.vertexSourceExtra = shaderString.replace("};", "}");
            } else if (shaderName.equalsIgnoreCase("bti_ss3_frag")) {
                TextureBlendFilter.fragmentSource = shaderString;
            } else if (shaderName.equalsIgnoreCase("sts_frag")) {
                SparkleFilter.fragmentSource = shaderString.replace("};", "}");
            }
        }
    }

    /**
     * The transformation names only AES, so the provider's default mode and padding are used; the
     * key must be 16, 24 or 32 bytes, and a wrong key or bad padding throws, which initFilters
     * catches.
     */
    private byte[] decryptShader(byte[] key, byte[] shader) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(shader);
    }

}

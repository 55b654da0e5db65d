/*
 * Holds one face sticker's render state: GL textures built from a list of bitmaps, a face position
 * turned into a texture coordinate, a scale derived from an offset, and the names of the shader
 * uniforms that receive them. setPortrait and setRatio change how later setFacePoint and
 * setFaceTransform calls compute their points, so they must come first. duplicate replays the
 * setters in that order to build a separate instance. setBitmaps deletes and creates GL textures,
 * so it needs a current GL context on the calling thread.
 */
package com.elvaren.android.engine.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.elvaren.android.engine.gl.GLTexture;

import java.util.ArrayList;

/**
 * 얼굴 스티커 IT(Image Transform) 효과 정보 가지는 데이터 객체
 * 전체 프레임에서 얼굴 위치 기반 인식 스티커로 추가하려면 이 데이터 필요함
 */

public class FaceStickerData {
    /**
     * Entry i is the texture made from bitmap i; setBitmaps keeps this list the same length as the
     * bitmap list.
     */
    private ArrayList<GLTexture> textures;              // 스티커 이미지별 텍스처
    private PointF facePoint;                           // 얼굴 위치 기반 스티커 적용
    private PointF textureCoord;                        // 얼굴 스티커의 텍스처 좌표
    private PointF textureScale;                        // 얼굴 스티커의 적용 비율
    private float scaleRatio;
    private float faceScale;
    private float ratio = 1.0f;                         // 얼굴 스티커의 크기 값
    /**
     * Raw point last given to setFaceTransform; duplicate passes it back in so the new instance
     * recomputes textureScale with its own portrait and ratio.
     */
    private PointF textureOffset;
    private boolean portrait = false;
    private boolean fixedRatio = false;
    private int facePointIndex;                         // 얼굴 인식 포인트 기반 스티커가 추가될 위치 값
    private int textureId;                              // 텍스처 아이디 값
    private ArrayList<Bitmap> bitmaps;
    private String textureScaleUniformName;
    private String textureUniformName;
    private String textureTranslateUniformName;
    private String textureEnableUniformName;

    /**
     * Delegates to copy rather than Object.clone, so a clone is always built with portrait set to
     * true and gets textures made by its own setBitmaps call.
     */
    @Override
    public Object clone(){ return copy();  }

    /**
     * Replaces textures slot by slot from data, deleting each existing slot's GL texture id before
     * overwriting it. A null list leaves both lists untouched. Example: with three old textures
     * and two bitmaps, slots 0 and 1 are deleted and replaced and slot 2 is released and removed;
     * with one old texture and two bitmaps, slot 0 is replaced and slot 1 appended.
     */
    public void setBitmaps(ArrayList<Bitmap> data, float faceScale) {
        if (data == null) return;

        bitmaps = data;
        if (bitmaps != null && textures != null) {
            for (int i=0; i<bitmaps.size(); i++) {
                if (textures != null && i < textures.size()) {
                    int[] arrPrevTextureID = new int[] {textures.get(i).getTextureId()};
                    GLES20.glDeleteTextures(arrPrevTextureID.length , arrPrevTextureID, 0);
                }
                GLTexture texture = new GLTexture(bitmaps.get(i), false);
                // A texture deleted above is replaced in place; otherwise the new one is added.
                if (i < textures.size()) {
                    textures.set(i, texture);
                } else {
                    textures.add(i, texture);
                }
            }
            // Textures left over from a longer earlier list are released and dropped.
            while (textures.size() > bitmaps.size()) {
                textures.remove(textures.size() - 1).release();
            }
        }
    }

    public ArrayList<GLTexture> getTextures() { return textures; }

    /**
     * Turns the point into a texture coordinate around 0.5: landscape maps (x, y) to (0.5 - x, 0.5
     * - y), portrait to (0.5 - y, x + 0.5). For (0.2, 0.3) that gives (0.3, 0.2) in landscape and
     * (0.2, 0.7) in portrait. A null point only resets the coordinate to (0, 0) and keeps the
     * previous facePoint and faceScale.
     */
    public void setFacePoint(PointF point, float faceScale) {
        if (point == null) {
            textureCoord = new PointF();
        } else {
            facePoint = point;
            this.faceScale = faceScale;
            // The existing PointF is updated in place, so a reference taken earlier from
            // getTextureCoord sees the new value.
            if (textureCoord == null) {
                if (portrait) {
                    textureCoord = new PointF(-(point.y-.5f), point.x+.5f);
                } else {
                    textureCoord = new PointF(-(point.x-.5f), -(point.y-.5f));
                }
            } else {
                if (portrait) {
                    textureCoord.set(-(point.y-.5f), point.x+.5f);
                } else {
                    textureCoord.set(-(point.x-.5f), -(point.y-.5f));
                }
            }
        }
    }

    public PointF getTextureCoord() { return textureCoord; }

    /**
     * Both components start as point.x times ratio, then one axis is divided by scaleRatio: X in
     * portrait, Y in landscape. fixedRatio forces the divisor to 1. Example with point.x 0.4,
     * ratio 2, scaleRatio 2 in landscape: (0.8, 0.4); with fixedRatio, (0.8, 0.8). A scaleRatio of
     * 0 without fixedRatio gives an infinite or NaN component. A null point resets the scale to
     * (0, 0) and keeps the stored offset.
     */
    public void setFaceTransform(PointF point, float scaleRatio, boolean fixedRatio) {
        if (point == null) {
            textureScale = new PointF();
        } else {
            textureOffset = point;
            this.fixedRatio = fixedRatio;
            float defaultOffsetX, defaultOffsetY;
            if (fixedRatio) {
                defaultOffsetX = (point.x*ratio);
                defaultOffsetY = (point.x*ratio);
                scaleRatio = 1;
            } else {
                defaultOffsetX = (point.x*ratio);
                defaultOffsetY = (point.x*ratio);
            }
            this.scaleRatio = scaleRatio;
            if (textureScale == null) {
                if (portrait) {
                    textureScale = new PointF(defaultOffsetX/scaleRatio, defaultOffsetY);
                } else {
                    textureScale = new PointF(defaultOffsetX, defaultOffsetY/scaleRatio);
                }
            } else {
                if (portrait) {
                    textureScale.set(defaultOffsetX/scaleRatio, defaultOffsetY);
                } else {
                    textureScale.set(defaultOffsetX, defaultOffsetY/scaleRatio);
                }
            }
        }
    }

    public PointF getTextureScale() { return textureScale; }

    public void setRatio(float ratio) { this.ratio = ratio; }

    public void setTextureUniformName(String uniform) { this.textureUniformName = uniform; }

    public String getTextureUniformName() { return textureUniformName; }

    public void setTextureScaleUniformName(String uniform) { this.textureScaleUniformName = uniform; }

    public String getTextureScaleUniformName() { return textureScaleUniformName; }

    public void setTextureTranslateUniformName(String uniform) { this.textureTranslateUniformName = uniform; }

    public String getTextureTranslateUniformName() { return textureTranslateUniformName; }

    public void setTextureEnableUniformName(String uniform) { this.textureEnableUniformName = uniform; }

    public String getTextureEnableUniformName() { return textureEnableUniformName; }

    public void setTextureId(int id) { this.textureId = id; }

    public int getTextureId() { return textureId; }

    public void setFacePointIndex(int index) { facePointIndex = index; }

    public void setPortrait(boolean portrait) { this.portrait = portrait; }

    public FaceStickerData () {
        textures = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "FaceStickerData \n"
                + "Bitmap : " + bitmaps + "\n"
                + "texture : " + textures + "\n"
                + "facePoint : " + facePointIndex + " / " + "ratio : " + ratio + " / " + "textureID : " + textureId + " / " + "textureCoord : " + textureCoord + " / " + "textureScale : " + textureScale + "\n"
                + "textureUniformName : " + textureUniformName + " / "  +  "textureScaleUniformName : " + textureScaleUniformName + " / " + "textureTranslateUniformName : " + textureTranslateUniformName + " / " + "textureEnableUniformName : " + textureEnableUniformName;
    }

    public FaceStickerData copy() {
        return duplicate(false);
    }

    /**
     * Builds a new instance through its setters, passing each bitmap through Bitmap.createBitmap
     * so setBitmaps makes new textures for the result; portrait is set to the opposite of bGLData.
     * Any exception is printed and the partly filled instance is returned, as when bitmaps was
     * never set and the loop fails.
     */
    public FaceStickerData duplicate(boolean bGLData) {
        FaceStickerData output = new FaceStickerData();
        try {
            output.setPortrait(!bGLData);

            ArrayList<Bitmap> list = new ArrayList();
            for (Bitmap bitmap : bitmaps) {
                list.add(Bitmap.createBitmap(bitmap));
            }
            output.setBitmaps(list, 1);
            output.setFacePointIndex(facePointIndex);
            output.setTextureId(textureId);
            output.setRatio(ratio);
            // Ratio is set first because setFaceTransform reads it when computing textureScale.
            output.setFaceTransform(textureOffset, scaleRatio, fixedRatio);

            if (facePoint == null) {
                output.setFacePoint(null, faceScale);
            } else {
                output.setFacePoint(new PointF(facePoint.x, facePoint.y), faceScale);
            }

            output.setTextureUniformName(textureUniformName);
            output.setTextureEnableUniformName(textureEnableUniformName);
            output.setTextureScaleUniformName(textureScaleUniformName);
            output.setTextureTranslateUniformName(textureTranslateUniformName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Recycles every bitmap not yet recycled and releases every non-null texture; both lists keep
     * their references afterwards.
     */
    public void release() {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        for (GLTexture texture : textures) {
            if (texture != null) {
                texture.release();
            }
        }
    }
}

/*
 * Base for a sticker drawn as one textured quad over the frame. The quad is placed from two frame
 * anchors and the component's box. The texture comes from the subclass's updateTexture, which draw
 * calls first. Once an anchor pair is set, updateVertices must run before draw, because it fills
 * the four-vertex buffer that draw reads. The texture id belongs to the sticker and is freed by
 * releaseTexture.
 */
package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.movieous.engine.core.cache.BitmapCache;
import video.movieous.engine.extra.sticker.model.AnchorPair;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public abstract class BaseSticker {
    protected Context context;
    protected BitmapCache bitmapCache;
    protected StickerComponent component;
    protected int textureId;
    /**
     * Four (x, y) pairs in normalized device coordinates, written by updateVertices and read by
     * draw.
     */
    private FloatBuffer vertexBuffer;
    private AnchorPair anchorPair;

    public BaseSticker(Context context, StickerComponent component) {
        this.context = context;
        this.component = component;

        // 4个顶点，每个2个float
        vertexBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    public void setBitmapCache(BitmapCache bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    public void setAnchorPair(AnchorPair pair) {
        this.anchorPair = pair;
    }

    protected abstract void updateTexture();

    /**
     * The sticker is scaled by the ratio of the anchor distance to the box-point distance. For
     * example, anchors 200 px apart and box points 100 px apart give a ratio of 2, so a 50x30
     * sticker becomes 100x60. The box points are fresh PointF objects on each call, so scaling
     * them in place leaves the box itself unchanged.
     */
    public void updateVertices(int width, int height) {
        final PointF anchorA = anchorPair.getStart();
        final PointF anchorB = anchorPair.getEnd();
        final PointF relativePointA = component.box.getStart();
        final PointF relativePointB = component.box.getEnd();
        final float stickerWidth = component.width;
        final float stickerHeight = component.height;

        //计算需要的绝对大小
        final float anchorLength = distance(anchorA, anchorB);
        final float boxLength = distance(relativePointA, relativePointB);
        final float lengthRatio = anchorLength / boxLength;

        relativePointA.x = relativePointA.x * lengthRatio;
        relativePointA.y = relativePointA.y * lengthRatio;
        relativePointB.x = relativePointB.x * lengthRatio;
        relativePointB.y = relativePointB.y * lengthRatio;

        //按照贴纸设置的宽高、角度、偏移计算4个点
        final float scaledWidth = stickerWidth * lengthRatio;
        final float scaledHeight = stickerHeight * lengthRatio;
        // Corner A is anchorA offset by the scaled box start, with x subtracted and y added. B
        // lies scaledHeight lower in y, C lies scaledWidth to the right, and D is the corner
        // opposite A.
        final PointF cornerA = new PointF(anchorA.x - relativePointA.x, anchorA.y + relativePointA.y);
        final PointF cornerB = new PointF(cornerA.x, cornerA.y - scaledHeight);
        final PointF cornerC = new PointF(cornerA.x + scaledWidth, cornerA.y);
        final PointF cornerD = new PointF(cornerB.x + scaledWidth, cornerB.y);

        //计算贴纸图片应该旋转的角度
        double angle;
        // 未设置角度时根据锚点计算
        if (anchorPair.angle == Integer.MAX_VALUE) {
            // pointCenter is corner A offset by the scaled box end. The law of cosines then gives
            // the angle at anchorA between pointCenter and anchorB. If a or b is zero, cosB is not
            // finite and acos returns NaN.
            PointF pointCenter = new PointF(cornerA.x + relativePointB.x, cornerA.y - relativePointB.y);
            // 根据三边求余弦定理
            float a = distance(anchorA, pointCenter);
            float b = distance(anchorA, anchorB);
            float c = distance(pointCenter, anchorB);
            double cosB = (a * a + b * b - c * c) / (2.0f * a * b);
            angle = Math.acos(cosB);
            // acos only returns 0..π. The angle is negated when anchorB is left of pointCenter and
            // its y is below pointCenter's y reflected through anchorA.
            if (anchorB.x < pointCenter.x && anchorB.y < anchorA.y * 2.0f - pointCenter.y) {
                angle = -angle;
            }
        } else {
            // A set angle is in degrees, taken from 180 and converted with 3.14 for π. For
            // example, 90 gives 90 / 180 * 3.14 = 1.57 radians.
            angle = (180.0 - anchorPair.angle) / 180.0 * 3.14;
        }

        //让贴纸图片按照anchorA为轴旋转
        final PointF rotateA = rotatePoint(cornerA, anchorA, angle);
        final PointF rotateD = rotatePoint(cornerD, anchorA, angle);
        final PointF rotateC = rotatePoint(cornerC, anchorA, angle);
        final PointF rotateB = rotatePoint(cornerB, anchorA, angle);

        //计算出此时的纹理图片应该置于画面的哪里
        final PointF absoluteA = normalizePoint(rotateA, width, height);
        final PointF absoluteB = normalizePoint(rotateB, width, height);
        final PointF absoluteC = normalizePoint(rotateC, width, height);
        final PointF absoluteD = normalizePoint(rotateD, width, height);
        // Vertices pair by index with the texture coordinates given to draw. Reordering them
        // changes how the image maps onto the strip.
        float[] vertices = new float[]{
                absoluteD.x, absoluteD.y,
                absoluteB.x, absoluteB.y,
                absoluteC.x, absoluteC.y,
                absoluteA.x, absoluteA.y
        };
        ((Buffer) vertexBuffer).clear();
        // [-1,1] 范围
        vertexBuffer.put(vertices);
    }

    /**
     * put leaves vertexBuffer's position at the end, so both buffers are rewound before
     * glVertexAttribPointer reads them from the start.
     */
    public void draw(int uniformTextureSticker,
                     int attributePosition,
                     int attributeTextureCoordinate,
                     FloatBuffer textureCoordinates) {
        updateTexture();
        ((Buffer) vertexBuffer).position(0);
        ((Buffer) textureCoordinates).position(0);
        // Texture unit 2 and the sampler value 2 must agree. The texture is unbound after the
        // draw.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uniformTextureSticker, 2);
        GLES20.glVertexAttribPointer(attributePosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(attributeTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoordinates);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Deletes a GL texture, so it must run while the GL context is current. A second call does
     * nothing, because the id is reset to 0.
     */
    public void releaseTexture() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    //围绕某一点旋转
    private PointF rotatePoint(PointF point, PointF axis, double angle) {
        // Rotates the offset from the axis and adds the axis back. For example, (1, 0) about the
        // origin by π/2 gives (0, 1).
        double x1 = (point.x - axis.x) * Math.cos(angle) - (point.y - axis.y) * Math.sin(angle) + axis.x;
        double y1 = (point.x - axis.x) * Math.sin(angle) + (point.y - axis.y) * Math.cos(angle) + axis.y;
        return new PointF((float) x1, (float) y1);
    }

    // [0,width] x [0,height] -> [-1,1] x [-1,1]
    private PointF normalizePoint(PointF p, float width, float height) {
        // For example, with a width of 1080, x = 0 maps to -1, x = 540 to 0 and x = 1080 to 1.
        float halfWidth = width / 2.0f;
        float halfHeight = height / 2.0f;
        return new PointF((p.x - halfWidth) / halfWidth, (p.y - halfHeight) / halfHeight);
    }

    private float distance(PointF start, PointF end) {
        return (float) Math.sqrt((start.x - end.x) * (start.x - end.x) + (start.y - end.y) * (start.y - end.y));
    }
}

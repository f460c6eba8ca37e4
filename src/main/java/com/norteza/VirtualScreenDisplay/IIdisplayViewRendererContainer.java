package com.norteza.VirtualScreenDisplay;

/**
 * Holds the size and strides of the frame data being rendered. renderDataUpdated signals new data,
 * with firstTime set on the first frame.
 */
public interface IIdisplayViewRendererContainer {
    void setDataHeight(final int dataHeight);
    void setDataStrideX(final int dataStrideX);
    void setDataStrideY(final int dataStrideY);
    void setDataWidth(final int dataWidth);

    int getDataWidth();
    int getDataHeight();
    int getDataStrideX();
    int getDataStrideY();

    void renderDataUpdated(final boolean firstTime);
}

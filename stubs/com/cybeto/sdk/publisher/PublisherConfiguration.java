package com.cybeto.sdk.publisher;

/**
 * Stand-in for the Bee7 SDK's publisher configuration: the video ad unit settings, which come
 * from Bee7's servers.
 */
public class PublisherConfiguration {

    public static class VideoAdUnitConfig {

        public static class DownloadButtonUiParameters {
            private final int startColor;
            private final int endColor;
            private final float cornerRadius;
            private final float strokeWidth;
            private final int strokeColor;
            private final int overlayColor;

            public DownloadButtonUiParameters(int startColor, int endColor, float cornerRadius, float strokeWidth,
                                              int strokeColor, int overlayColor) {
                this.startColor = startColor;
                this.endColor = endColor;
                this.cornerRadius = cornerRadius;
                this.strokeWidth = strokeWidth;
                this.strokeColor = strokeColor;
                this.overlayColor = overlayColor;
            }

            public int getStartColor() {
                return startColor;
            }

            public int getEndColor() {
                return endColor;
            }

            public float getCornerRadius() {
                return cornerRadius;
            }

            public float getStrokeWidth() {
                return strokeWidth;
            }

            public int getStrokeColor() {
                return strokeColor;
            }

            public int getOverlayColor() {
                return overlayColor;
            }
        }

        private final boolean muteOn;
        private final int downloadBtnSecs;
        private final int closeBtnSecs;
        private final int closeButtonAfterSecs;
        private final float closeButtonAfterSecsFactor;
        private final double ratingsMin;
        private final DownloadButtonUiParameters downloadButtonUiParameters;

        public VideoAdUnitConfig(boolean muteOn, int downloadBtnSecs, int closeBtnSecs, int closeButtonAfterSecs,
                                 float closeButtonAfterSecsFactor, double ratingsMin,
                                 DownloadButtonUiParameters downloadButtonUiParameters) {
            this.muteOn = muteOn;
            this.downloadBtnSecs = downloadBtnSecs;
            this.closeBtnSecs = closeBtnSecs;
            this.closeButtonAfterSecs = closeButtonAfterSecs;
            this.closeButtonAfterSecsFactor = closeButtonAfterSecsFactor;
            this.ratingsMin = ratingsMin;
            this.downloadButtonUiParameters = downloadButtonUiParameters;
        }

        public boolean isMuteOn() {
            return muteOn;
        }

        public int getDownloadBtnSecs() {
            return downloadBtnSecs;
        }

        public int getCloseBtnSecs() {
            return closeBtnSecs;
        }

        public int getCloseButtonAfterSecs() {
            return closeButtonAfterSecs;
        }

        public float getCloseButtonAfterSecsFactor() {
            return closeButtonAfterSecsFactor;
        }

        public double getRatingsMin() {
            return ratingsMin;
        }

        public DownloadButtonUiParameters getDownloadButtonUiParameters() {
            return downloadButtonUiParameters;
        }
    }
}

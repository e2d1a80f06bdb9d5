/*
 * Request body for Google Vision's images:annotate call: a list of entries, each pairing one
 * Base64 picture with the features to detect on it. HttpAPI.googlePictureRecognize serializes it
 * with the app's Gson and posts it as JSON, so the nesting here is the nesting of the JSON sent.
 */
package com.fenrorex.monoocr.entity;

import java.util.List;

/**
 * Google Vision's images:annotate request: the pictures, each with the features to detect.
 */
public class GoogleOcrRequest {
    private List<RequestsBean> requests;

    public List<RequestsBean> getRequests() {
        return requests;
    }

    public void setRequests(List<RequestsBean> requests) {
        this.requests = requests;
    }

    /**
     * One picture to annotate; its features list may ask for several detections on the same image.
     */
    public static class RequestsBean {
        private ImageBean image;
        private List<FeaturesBean> features;

        public ImageBean getImage() {
            return image;
        }

        public void setImage(ImageBean image) {
            this.image = image;
        }

        public List<FeaturesBean> getFeatures() {
            return features;
        }

        public void setFeatures(List<FeaturesBean> features) {
            this.features = features;
        }

        public static class ImageBean {
            /** The picture in Base64. */
            private String content;

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }
        }

        /**
         * type holds the name of the detection the service should run on the picture.
         */
        public static class FeaturesBean {
            private String type;

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }
        }
    }
}

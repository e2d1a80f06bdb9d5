/*
 * Reply of Hanvon's text recognition call from HttpAPI.hanvonOCR. The line texts sit at
 * authorizeinfostr.text.documents[i].text, and each level can be null when the reply leaves that
 * key out.
 */
package com.fenrorex.monoocr.entity;

import java.util.List;

/**
 * Hanvon's text recognition reply: code "0" is success, with a document per line of text.
 */
public class HanvonOcrResponse {
    /**
     * Kept as a string, so a success check has to compare it with "0" as text, not as a number.
     */
    private String code;
    private AuthorizeinfostrBean authorizeinfostr;

    public String getCode() {
        return code;
    }

    public AuthorizeinfostrBean getAuthorizeinfostr() {
        return authorizeinfostr;
    }

    public static class AuthorizeinfostrBean {
        private TextBean text;

        public TextBean getText() {
            return text;
        }

        public static class TextBean {
            private List<DocumentsBean> documents;

            public List<DocumentsBean> getDocuments() {
                return documents;
            }

            public static class DocumentsBean {
                private String text;

                public String getText() {
                    return text;
                }
            }
        }
    }
}

package com.lanviza;

/**
 * Texts of the feedback form.
 */
public class FeedbackOptions {

    private final String title;
    private final String hint;

    private FeedbackOptions(String title, String hint) {
        this.title = title;
        this.hint = hint;
    }

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    public static class Builder {

        private String title = "Send feedback";
        private String hint = "Tell us what you think";

        public FeedbackOptions build() {
            return new FeedbackOptions(title, hint);
        }
    }
}

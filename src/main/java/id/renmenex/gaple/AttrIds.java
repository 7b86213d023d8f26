/*
 * Holds integer arrays of attribute ids for four custom views, each paired with constants that
 * give the position of every attribute within its array. Each constant must equal the index of its
 * attribute in the matching array, so reordering, inserting or removing an array entry requires
 * renumbering the constants that follow it.
 */
package id.renmenex.gaple;

public final class AttrIds {
    /**
     * Groups each attribute array with its index constants, so that a value read by position from
     * that array's attributes can be found by name.
     */
    public static final class Styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        /**
         * The order here must match the three indices above: adSize at 0, adSizes at 1 and
         * adUnitId at 2.
         */
        public static final int[] AdsAttrs = {
            R.attr.adSize, R.attr.adSizes, R.attr.adUnitId
        };

        //=== CIRCLE PROGRESS BAR ===\\

        public static final int [] CircleProgressBarView = {
                R.attr.mlpb_inner_radius,
                R.attr.mlpb_background_color,
                R.attr.mlpb_progress_color,
                R.attr.mlpb_progress_stoke_width,
                R.attr.mlpb_show_arrow,
                R.attr.mlpb_enable_circle_background,
                R.attr.mlpb_arrow_width,
                R.attr.mlpb_arrow_height,
                R.attr.mlpb_progress,
                R.attr.mlpb_max,
                R.attr.mlpb_progress_text_size,
                R.attr.mlpb_progress_text_color,
                R.attr.mlpb_progress_text_visibility};

        /**
         * There are thirteen indices, 0 through 12, one for each entry of CircleProgressBarView in
         * the same order; for example, mlpb_progress is the ninth entry, so its index is 8.
         */
        public static final int CircleProgressBarView_mlpb_inner_radius = 0;
        public static final int CircleProgressBarView_mlpb_background_color = 1;
        public static final int CircleProgressBarView_mlpb_progress_color = 2;
        public static final int CircleProgressBarView_mlpb_progress_stoke_width = 3;
        public static final int CircleProgressBarView_mlpb_show_arrow = 4;
        public static final int CircleProgressBarView_mlpb_enable_circle_background = 5;
        public static final int CircleProgressBarView_mlpb_arrow_width = 6;
        public static final int CircleProgressBarView_mlpb_arrow_height = 7;
        public static final int CircleProgressBarView_mlpb_progress = 8;
        public static final int CircleProgressBarView_mlpb_max = 9;
        public static final int CircleProgressBarView_mlpb_progress_text_size = 10;
        public static final int CircleProgressBarView_mlpb_progress_text_color = 11;
        public static final int CircleProgressBarView_mlpb_progress_text_visibility = 12;

        //=== LOADING IMAGE ===\\
        public static final int [] LoadingImageView = {
                R.attr.imageAspectRatioAdjust,
                R.attr.imageAspectRatio,
                R.attr.circleCrop};

        /**
         * These give positions 0 to 2 in LoadingImageView, in declaration order.
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;

        //=== SIGN IN BUTTON
        public static final int [] SignInButton = {
                R.attr.buttonSize,
                R.attr.colorScheme,
                R.attr.scopeUris
        };
        /**
         * These give positions 0 to 2 in SignInButton, matching buttonSize, colorScheme and
         * scopeUris in that order.
         */
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}

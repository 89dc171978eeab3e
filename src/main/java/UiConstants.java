/**
 * Fixes two values from LayoutMetrics at initialization: 14*100/1000 = 1, (15<<8)/320 = 12.
 */
interface UiConstants {

    int uiScale =
            LayoutMetrics.menuItemHeight * 100 / 1000;
    int iconPixels =
            (15 << LayoutMetrics.menuPadding) / 320;

}

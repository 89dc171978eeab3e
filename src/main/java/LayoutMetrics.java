/**
 * Mutable menu sizes; UiConstants derives its constants from them when first initialized.
 */
final class LayoutMetrics {

    public static int menuItemHeight = 14;
    public static int menuPadding    = 8;
}

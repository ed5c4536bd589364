package androidx.test.core;

public final class R {
    private R() {}

    public static final class style {
        public static int WhiteBackgroundDialogTheme = 0x7f1002e8;
        public static int WhiteBackgroundTheme = 0x7f1002e9;
        private style() {}
    }
}

package de.belmeza.lib.inventory;

public final class R {
    private R() {}

    public static final class string {
        private string(){}

        public static int boolean_false_value_as_text = 0x7f13009f;
        public static int boolean_true_value_as_text = 0x7f1300a0;
    }
}

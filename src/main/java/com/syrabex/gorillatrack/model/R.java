package com.syrabex.gorillatrack.model;

public final class R {
    private R() {}

    public static final class raw {
        public static final int ormlite_config = 2131820550;
        private raw() {}
    }
}

package com.ixvara.sslutilsandroid;

public final class R {
    //hide the constructor
    private R(){
    }

    public static final class string {
        //hide the constructor
        private string(){
        }

        public static final int app_name = 2131820670;
    }
}

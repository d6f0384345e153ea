package com.example.ntripclient;

public final class R {
    private R() {
    }
}

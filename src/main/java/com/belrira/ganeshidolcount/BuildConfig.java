package com.belrira.ganeshidolcount;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    // The IdolService's address: the system property service.url points it elsewhere (a stand-in on this machine)
    public final static String SERVICE_URL = System.getProperty("service.url", "http://203.0.113.10:8081/IdolService.svc/");
}

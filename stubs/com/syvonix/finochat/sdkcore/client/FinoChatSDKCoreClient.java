// STAND-IN: replacement for the outside licence SDK's client, which cannot be had here.
// It only hands out the licence service (FinoLicenseService) that the SDK's code calls.
package com.syvonix.finochat.sdkcore.client;

public final class FinoChatSDKCoreClient {

    private static final FinoChatSDKCoreClient INSTANCE = new FinoChatSDKCoreClient();

    private final FinoLicenseService licenseService = new FinoLicenseService();

    private FinoChatSDKCoreClient() {
    }

    public static FinoChatSDKCoreClient getInstance() {
        return INSTANCE;
    }

    public FinoLicenseService finoLicenseService() {
        return licenseService;
    }
}

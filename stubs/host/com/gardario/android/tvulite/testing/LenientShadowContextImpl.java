/*
 * Host part (Robolectric): Android below targetSdkVersion 21 binds services by implicit intents
 * and creates a bound service on demand; Robolectric does neither. This shadow drops the
 * implicit-intent check and lets HostServices create and wire the service on each bind.
 */
package com.gardario.android.tvulite.testing;

import android.content.Intent;
import android.content.ServiceConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric's ShadowContextImpl rejects implicit service intents at any targetSdkVersion;
 * real Android only does so for targetSdkVersion >= 21. This shadow drops the check.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class LenientShadowContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {}

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        HostServices.prepareBind(intent, conn);
        return super.bindService(intent, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        HostServices.unbound(conn);
    }
}

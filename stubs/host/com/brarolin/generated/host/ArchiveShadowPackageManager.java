/*
 * Stand-in for the device's package parser, registered for every Robolectric run in
 * robolectric.properties. Inside the JVM the platform's parser cannot collect an archive's
 * certificates and answers null for every APK when asked for them; this shadow then parses the
 * archive without them, as a device would parse an unsigned one. Signers that a test registers
 * with setPackageArchiveInfo are answered as they are.
 */
package com.brarolin.generated.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveShadowPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @SuppressWarnings("deprecation")
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags);
        // The retry clears only the signer flags, so the PackageInfo it returns lacks the
        // signatures and signingInfo that a device would fill in for a signed archive.
        return info != null ? info : super.getPackageArchiveInfo(archiveFilePath,
                flags & ~(PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES));
    }
}

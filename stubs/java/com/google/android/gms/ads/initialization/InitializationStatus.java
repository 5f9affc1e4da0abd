// Stand-in for Google Mobile Ads' InitializationStatus: the (empty) status passed when
// initialization completes.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

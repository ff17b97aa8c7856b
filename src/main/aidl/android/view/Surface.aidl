// Declares the framework's Surface parcelable for media.video.IPlayer (Debian's aidl has no framework.aidl).
package android.view;
parcelable Surface;

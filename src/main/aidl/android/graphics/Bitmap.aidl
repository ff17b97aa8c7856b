// Declares the framework's Bitmap parcelable for PictureCallback (Debian's aidl has no framework.aidl).
package android.graphics;
parcelable Bitmap;

package com.syvonix.lib.applet.interfaces

/**
 * A live pusher the host registers (setLivePusher) for the page's native "live-pusher" view;
 * LivePusherNativeView hands the view's calls to it.
 */
interface ILivePusher : INativeView

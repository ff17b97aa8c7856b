package com.syvonix.lib.applet.interfaces

/**
 * A live player the host registers (setLivePlayer) for the page's native "live-player" view;
 * LivePlayerNativeView hands the view's calls to it.
 */
interface ILivePlayer : INativeView

package com.beldevex.server.plugins.kernel.services;

/**
 * @deprecated for compatibility use ThrdWatcher
 *
 */
@Deprecated 
public class ThreadWatcher  extends ThrdWatcher {


}

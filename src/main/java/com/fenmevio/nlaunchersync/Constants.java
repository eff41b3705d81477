/*
 * Holds the mod identifier, display name and the shared logger, which is named after the display
 * name.
 */
package com.fenmevio.nlaunchersync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {
    public static final String MOD_ID = "nlauncher_sync";
    public static final String MOD_NAME = "NLauncher Server Sync";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);
}

package fi.selbenix.common.interfaces;

import java.util.Map;

/**
 * Gives the current analytics attributes by name (app, device, time, consent and the like).
 */
public interface AnalyticsContextProvider {
    Map<String, Object> analyticsContext();
}

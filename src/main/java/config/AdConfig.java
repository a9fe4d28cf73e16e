package config;

/**
 * Settings an AdLoader is built with.
 */
public class AdConfig {}

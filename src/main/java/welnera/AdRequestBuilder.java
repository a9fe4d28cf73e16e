package welnera;

/**
 * Builds ad requests.
 */
public class AdRequestBuilder {}

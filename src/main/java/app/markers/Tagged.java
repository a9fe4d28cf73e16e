package app.markers;

/**
 * Marks a type that carries a tag.
 */
public interface Tagged {}

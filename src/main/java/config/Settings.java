package config;

/** The camera's settings. */
public class Settings {
}

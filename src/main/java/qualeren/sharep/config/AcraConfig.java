package qualeren.sharep.config;

/**
 * Settings handed to the crash reporter at start-up; the defaults are used.
 */
public class AcraConfig {
}

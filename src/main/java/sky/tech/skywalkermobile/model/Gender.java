package sky.tech.skywalkermobile.model;

/**
 * Enumeration for Gender; possible values are: unknown (not yet set), male and female.
 */
public enum Gender {
    /**
     * Ordinals follow declaration order; UNKNOWN comes first and means not yet set.
     */
    UNKNOWN, MALE, FEMALE;
}

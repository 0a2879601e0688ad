package io.waypoint.exceptions;

/**
 * Thrown when a password does not meet the policy.
 */
public class PasswordPolicyException extends Exception {
    /**
     * Fixed id so serialized exceptions remain readable after changes.
     */
    private static final long serialVersionUID = -5968965896402271193L;
}

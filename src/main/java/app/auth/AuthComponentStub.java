package app.auth;

/**
 * Adds no members to ah.q_2, so it inherits everything unchanged.
 */
public final class AuthComponentStub extends ah.q_2 {}

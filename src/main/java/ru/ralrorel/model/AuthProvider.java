/*
 * Supported authentication providers, ranging from social networks to SMS.
 */
package ru.ralrorel.model;

public enum AuthProvider {
    FACEBOOK,
    VK,
    GOOGLE,
    TWITTER,
    GITHUB,
    ANDROID,
    SMS,
}

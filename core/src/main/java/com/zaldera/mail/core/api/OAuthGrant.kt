package com.zaldera.mail.core.api

/**
 * The result of an interactive sign-in.
 */
class OAuthGrant(
  val provider: OAuthProviderId,
  val email: String,
  val accessToken: String,
  /**
   * The refresh token, or null when the authorization server issued none.
   */
  val refreshToken: String?,
  val expiresAtEpochSeconds: Long,
  val scopes: List<String>,
) {
  /**
   * Both tokens are masked, so logging or printing a grant leaves out the access and refresh
   * tokens.
   */
  override fun toString(): String = "OAuthGrant(provider=$provider, email=$email, tokens=***)"
}

/*
 * Holds fixed branding text, backend and support addresses, the colour palette and layout sizes as
 * compile-time constants.
 */
package ru.dratalia.vpn.core.design

/**
 * VulPiNe design tokens (Android).
 */
object DesignTokens {
  // Branding
  const val PRODUCT_NAME = "VulPiNe"
  /**
   * The embedded newline splits the slogan over two lines wherever it is shown unchanged.
   */
  const val SLOGAN = "Интернет работает\nБез лишних действий"

  // Backend
  const val API_BASE_URL = "https://service.example/mobile/client/v1"

  // Legal / support
  const val WEBSITE_URL = "https://service.example"
  const val PRIVACY_POLICY_URL = "https://service.example/privacy-policy"
  const val TERMS_URL = "https://service.example/terms-of-use"
  const val SUPPORT_USERNAME = "ExampleSupport"
  const val SUPPORT_EMAIL = "info@support.example"
  const val TELEGRAM_BOT = "example_bot"

  // Colors (ARGB hex)
  const val BG             = 0xFF08090BL
  /**
   * Colours are Long because ARGB values with alpha 0xFF exceed Int.MAX_VALUE; the leading 0xFF
   * makes every colour fully opaque.
   */
  const val BG_CARD        = 0xFF12151AL
  const val BG_ELEVATED    = 0xFF0E1014L
  const val BG_INPUT       = 0xFF161A21L
  const val ACCENT         = 0xFFC91A1CL   // primary CTA
  const val ACCENT_BRIGHT  = 0xFFE42A2DL
  const val ACCENT_DEEP    = 0xFFA30F1BL
  const val TEXT_PRIMARY   = 0xFFF5F6F7L
  const val TEXT_SECONDARY = 0xFF969BA5L
  const val TEXT_TERTIARY  = 0xFF6B7280L
  const val WARN           = 0xFFE6A23CL   // warning (amber)
  const val SUCCESS        = 0xFF3DDC84L   // connected (green)
  const val DANGER         = 0xFFF12632L

  // Spacing / radii
  const val SCREEN_PADDING = 20
  /**
   * Radii are Float while SCREEN_PADDING is Int, so callers handle different numeric types.
   */
  const val CARD_RADIUS = 20f
  const val BUTTON_RADIUS = 12f
}

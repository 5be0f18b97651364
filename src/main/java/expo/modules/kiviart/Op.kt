package expo.modules.kiviart

// Sealed, so the `when` over ops in Art.draw must cover every kind.
sealed interface Op

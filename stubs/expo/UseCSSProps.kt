// Stand-in for expo-modules-core's UseCSSProps: the style props it adds are React Native's to
// apply, and no host here sets them.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinition

@Suppress("FunctionName")
fun ViewDefinition<*>.UseCSSProps() {}

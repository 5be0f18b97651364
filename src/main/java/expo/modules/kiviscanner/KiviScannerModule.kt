/*
 * Registers the KiviScanner native view, passes the active and torch props straight to the view,
 * exposes an onText event, and sets the view inactive when it is destroyed.
 */
package expo.modules.kiviscanner

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class KiviScannerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("KiviScanner")
    View(KiviScannerView::class) {
      UseCSSProps()
      Events("onText")
      Prop("active") { view: KiviScannerView, active: Boolean -> view.active = active }
      Prop("torch") { view: KiviScannerView, on: Boolean -> view.torch = on }
      OnViewDestroys<KiviScannerView> { it.active = false }
    }
  }
}

/*
 * Registers the Expo module "KiviArt", whose JavaScript functions and view props all forward to
 * Art or KiviArtView. Colour strings from JavaScript pass through Art.colour before they reach the
 * bitmap call or the view.
 */
package expo.modules.kiviart

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class KiviArtModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("KiviArt")

        Function("define") {
                name: String,
                data: String
             ->
            Art.define(name, data)
        }

        Function("draws") {
            Art.draws()
        }

        // Unlike define and draws, this is an async function, so JavaScript receives a promise
        // that resolves to whatever Art.bitmap returns.
        AsyncFunction("prepare") {
            name: String,
            color: String,
            width: Int,
            height: Int,
            whole: Boolean ->
            Art.bitmap(name, Art.colour(color), width, height, whole)
        }

        View(KiviArtView::class) {
            UseCSSProps()

            Prop("art") { view: KiviArtView, name: String ->
                view.setArt(name)
            }

            Prop("color") { view: KiviArtView, color: String ->
                view.setColour(Art.colour(color))
            }

            Prop("whole") { view: KiviArtView, whole: Boolean ->
                view.setWhole(whole)
            }
        }
    }
}

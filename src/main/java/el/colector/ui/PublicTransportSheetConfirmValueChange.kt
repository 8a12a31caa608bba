/*
 * Supplies the confirmValueChange check for the public transport bottom sheet state.
 */
package el.colector.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue

// Every sheet value change is accepted.
@OptIn(ExperimentalMaterial3Api::class)
internal object PublicTransportSheetConfirmValueChange : (SheetValue) -> Boolean {
    /**
     * Returning true lets the sheet move to any target value, hidden included.
     */
    override fun invoke(sheetValue: SheetValue): Boolean = true
}

/*
 * Maps each VehicleType to its PrivateVehicleType, one for one, with no else branch needed.
 */
package el.colector.util

import el.colector.common.VehicleType
import el.colector.model.PrivateVehicleType

fun VehicleType.toPrivateVehicleType(): PrivateVehicleType = when (this) {
    VehicleType.MOTO -> PrivateVehicleType.MOTORCYCLE
    VehicleType.CARRO -> PrivateVehicleType.CAR
    VehicleType.NONE -> PrivateVehicleType.NONE
}

/*
 * Lists the vehicle kinds, with NONE as an explicit no-vehicle value.
 */
package el.colector.common

enum class VehicleType {
    MOTO,
    CARRO,
    NONE
}

package com.alrovo.pick.model

/**
 * Representa un valor de jackpot con toda la información necesaria para mostrarlo y formatearlo.
 *
 * @property type El tipo de jackpot ([JackpotType.BIG], [JackpotType.SUPER], o [JackpotType.MEGA])
 * @property value El valor numérico del jackpot
 * @property currency Moneda
 * @property currencySymbol Símbolo visual de la moneda
 * @property jackpotSum Opcional. Valor secundario o suma adicional si aplica
 * @property precision Número de decimales para formateo
 * @property receipt Opcional. Número de recibo
 */
data class Jackpot (
    var type: JackpotType,
    var value : Double,
    var currency : String,
    var currencySymbol: String,
    var jackpotSum : Double? = null,
    var precision: Int,
    var receipt : Int? = null
)

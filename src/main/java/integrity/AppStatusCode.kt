package integrity

/** Converte lo status code di Play Integrity nell'etichetta usata nei log */
object AppStatusCode {
    fun getCustomStatusCode(code: Int): String {
        return when (code) {
            -100 -> "IE_100"
            -17 -> "CTE_17"
            -12 -> "GSU_12"
            -15 -> "PSSVO_15"
            -14 -> "PSTVO_14"
            -2 -> "PSTNF_4"
            -1 -> "ANA_1"
            -9 -> "CBTS_9"
            -8 -> "TMR_8"
            -7 -> "AUM_7"
            -6 -> "PSSNTF_2"
            -5 -> "ANI_5"
            -4 -> "PSTANF_4"
            else -> ""
        }
    }
}

/*
 * Validates a split PNA message before a handler reads its fields. It needs at least three values
 * and exactly the expected count. The first value must be "PNA" in any case, the last "*", and
 * values[4] must equal the number.
 */
package de.belmeza.cross.libtours.Pnas

internal class Helper {

    companion object {

        @Throws(Exception::class)
        fun check (pna: PnaNumber, values: List<String>, count: Int) {

            if (values.size < 3)
                throw Exception("pna is too short. number: $pna")

            // The exact count keeps the fixed indexes read by each handler valid.
            if (values.size != count)
                throw Exception("Length of PNA is incorrect. number: $pna got: ${values.size} - expected: $count")

            // check header and footer
            if (!values[0].equals("PNA", true) || values[values.size-1] != "*" )
                throw Exception("Incorrect header or footer of PNA: $pna")

            // check pna identifier
            if (values[4] != pna.toString())
                throw Exception("Incorrect PNA. expected: $pna got: ${values[4]}")
        }

    }
}

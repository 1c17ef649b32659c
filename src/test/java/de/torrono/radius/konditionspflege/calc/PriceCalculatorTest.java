/*
 * Checks how a condition row of PS_KOND_MATRIX is chosen per price and article, and how KEK, KEK2
 * and RABATT_AUF_KB are computed from the CSV components. Extra matrix rows, an article already at
 * its calculated price and two new articles with edge-case CSV values are added to the example.
 * The test then makes a single run with a copied CSV and compares ARTIKEL and run-KEK2 with the
 * expected numbers.
 */
package de.torrono.radius.konditionspflege.calc;

import static de.torrono.radius.konditionspflege.ExampleRun.JDBC;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import de.torrono.radius.konditionspflege.ExampleRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriceCalculatorTest {

    @TempDir
    Path dir;

    @Test
    void conditionsPricesAndDiscounts() throws Exception {
        // Starts from the example tables so that the expected numbers below hold.
        ExampleRun.loadExample();
        // exact match above '*' for KEK of 1001, with every component; exact match below BOSCH/'*' for KEK2 of 1002
        JDBC.update("INSERT INTO PS_KOND_MATRIX (PREIS, HERSTELLER, SORTIMENT, PRIO, RABATT, PRVERW, ZPRVERW, ZUS_KON, ZSKONTO, ZENTWBON) VALUES ('KEK', 'BOSCH', 'WERKZEUG', 20, 1, 1, 1, 1, 1, 1)");
        JDBC.update("INSERT INTO PS_KOND_MATRIX (PREIS, HERSTELLER, SORTIMENT, PRIO, RABATT, PRVERW) VALUES ('KEK2', 'BOSCH', 'GARTEN', 5, 1, 1)");
        // KEK2 of 1003 is already the calculated price
        JDBC.update("UPDATE ARTIKEL SET KALKEK2 = 21, AENDBED = 'ALT' WHERE ARTIKELNR = '1003'");
        JDBC.update("INSERT INTO ARTIKEL (ARTIKELNR, HERSTELL, SORTIMENT) VALUES ('1004', 'HAZET', 'WERKZEUG')");
        JDBC.update("INSERT INTO ARTIKEL (ARTIKELNR, HERSTELL, SORTIMENT) VALUES ('1005', 'HAZET', 'WERKZEUG')");
        // Appends to a copy of the example CSV, so the three example articles keep their values.
        // For 1004, KB 30 and RABATT -10 give KEK 20 and RABATT_AUF_KB 10 / 30 = 33.33. 1005 has
        // KB 0, so its -1 discount gives KEK -1 and RABATT_AUF_KB 0.
        Path csv = Files.writeString(dir.resolve("preise.csv"), Files.readString(Path.of("example/preise.csv")) + """
                1004,4001234000042,30.00,-10.00,1.00,20.00,0.00,0.00,0.00,0.00,20.00
                1005,4001234000059,0.00,-1.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00
                """);

        // The CSV location argument replaces the configured file for this run.
        ExampleRun.run(dir, "--price-csv-location=" + csv);

        // The new priority 20 row with every component gives 1001 KEK = 100 - 10 + 2.5 + 1 - 3 - 2
        // - 1 = 87.5. 1003 keeps AENDBED 'ALT' and a null RABATT_AUF_KB, so a row already at its
        // calculated price is not written.
        assertThat(JDBC.queryForList("SELECT * FROM ARTIKEL ORDER BY ARTIKELNR"))
                .extracting("ARTIKELNR", "KALKEK", "KALKEK2", "RABATT_AUF_KB", "AENDBED")
                .containsExactly(tuple("1001", 87.5, 87.0, 10.0, "KONDITIONSPFLEGE"),
                        tuple("1002", 35.6, 34.6, 11.0, "KONDITIONSPFLEGE"),
                        tuple("1003", null, 21.0, null, "ALT"),
                        tuple("1004", 20.0, 21.0, 33.33, "KONDITIONSPFLEGE"),
                        tuple("1005", -1.0, -1.0, 0.0, "KONDITIONSPFLEGE"));
        // 1003 is listed although its row was left unchanged.
        assertThat(Files.readAllLines(dir.resolve("run-KEK2"))).containsExactly("1001", "1002", "1003", "1004", "1005");
    }
}

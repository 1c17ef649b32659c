/*
 * Runs the whole program once on the example data and checks every result it leaves behind: the
 * imported price rows, the KEK and KEK2 prices written to ARTIKEL, the two article lists written
 * under the run prefix, and the history row.
 */
package de.torrono.radius.konditionspflege;

import static de.torrono.radius.konditionspflege.ExampleRun.JDBC;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KonditionspflegeApplicationTest {

    @TempDir
    Path dir;

    @Test
    void wholeRunOnTheExample() throws Exception {
        // Loading empties the four tables first, so this test does not depend on rows left by
        // other tests that share the database.
        ExampleRun.loadExample();

        // No extra arguments are passed, so the CSV location is the one set in
        // konditionspflege.yml.
        ExampleRun.run(dir);

        // Only rows that are not deleted and were created by the program count here.
        assertThat(JDBC.queryForList("SELECT MATNR FROM PS_KOND_PREIS WHERE DELETED = 0 AND CREATED_BY = 'KONDITIONSPFLEGE' ORDER BY MATNR", String.class))
                .containsExactly("1001", "1002", "1003");
        // KEK: KB + RABATT, none for 1003 (NO_CALCULATION); KEK2: BOSCH's condition (PRIO 10) before '*'
        assertThat(JDBC.queryForList("SELECT * FROM ARTIKEL ORDER BY ARTIKELNR"))
                .extracting("ARTIKELNR", "KALKEK", "KALKEK2", "RABATT_AUF_KB", "AENDBED")
                .containsExactly(tuple("1001", 90.0, 87.0, 10.0, "KONDITIONSPFLEGE"),
                        tuple("1002", 35.6, 34.6, 11.0, "KONDITIONSPFLEGE"),
                        tuple("1003", null, 21.0, 20.0, "KONDITIONSPFLEGE"));
        // 1003 is missing because its KEK stays null, so run-KEK lists only articles that got a
        // KEK.
        assertThat(Files.readAllLines(dir.resolve("run-KEK"))).containsExactly("1001", "1002");
        assertThat(Files.readAllLines(dir.resolve("run-KEK2"))).containsExactly("1001", "1002", "1003");
        // FEHLER 0 with a null TEXT is how a run without error is recorded.
        assertThat(ExampleRun.lastExecution()).containsEntry("JOB_NR", 1).containsEntry("JOB_NAME", "Konditionspflege")
                .containsEntry("FEHLER", 0).containsEntry("TEXT", null);
    }
}

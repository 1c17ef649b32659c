/*
 * Gives Spring Data JPA access to PS_KOND_PREIS rows by integer id, plus a native query for the
 * newest rows.
 */
package de.torrono.radius.konditionspflege.db.ps_kond_preis;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface PsKondPreisRepository extends JpaRepository<PsKondPreisEntity, Integer> {

    /**
     * Finds each MATNR's latest CREATED_DATE and joins back for full rows. Ties on that date
     * return several rows per MATNR, and deleted rows are not filtered out.
     */
    @Query(value =
            """
            SELECT T.*
            FROM (
                SELECT I.MATNR, MAX(I.CREATED_DATE) AS CREATED_DATE
                FROM PS_KOND_PREIS I
                GROUP BY I.MATNR
            ) S
            INNER JOIN PS_KOND_PREIS T
            ON T.MATNR = S.MATNR AND T.CREATED_DATE = S.CREATED_DATE;
            """, nativeQuery = true)
    List<PsKondPreisEntity> selectAllPricesWithLatestCreatedDate();
}

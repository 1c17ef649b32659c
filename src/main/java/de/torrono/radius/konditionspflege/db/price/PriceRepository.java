/*
 * Reads the newest non-deleted price for each material number, joined with its article.
 */
package de.torrono.radius.konditionspflege.db.price;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface PriceRepository extends org.springframework.data.repository.Repository<PriceEntity, Integer> {

    /**
     * R2 picks, per MATNR, the ID with the latest CREATED_DATE, and R3 then drops it if DELETED is
     * not 0, with no fallback to older rows; e.g. rows at t1 (kept) and t2 (deleted) leave that
     * MATNR out. The inner join also omits any MATNR without an ARTIKEL row.
     */
    @Query(value = """
            WITH
            R1 AS (
                SELECT DISTINCT MATNR AS MATNR FROM PS_KOND_PREIS
            ),
            R2 AS (
                SELECT (
                    SELECT FIRST 1 K.ID FROM PS_KOND_PREIS K
                    WHERE K.MATNR = R1.MATNR
                    ORDER BY K.CREATED_DATE DESC
                ) as ID
                FROM R1
            ),
            R3 AS (
                SELECT K.ID,K.MATNR,K.KB,K.RABATT,K.PRVERW,K.ZPRVERW,K.ZUS_KON,K.ZSKONTO,K.ZENTWBON
                FROM PS_KOND_PREIS K
                INNER JOIN R2 ON R2.ID = K.ID
                WHERE K.DELETED = 0
            )
            SELECT R3.*,A.HERSTELL AS HERSTELLER,A.SORTIMENT,A.KALKEK,A.KALKEK2 FROM R3
            INNER JOIN ARTIKEL A ON A.ARTIKELNR = R3.MATNR
            """, nativeQuery = true)
    List<PriceEntity> selectCurrentPrices();
}

/*
 * A read-only repository: it extends the bare Spring Data Repository, so the query method declared
 * here is its only data access.
 */
package de.torrono.radius.konditionspflege.db.condition;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ConditionRepository extends org.springframework.data.repository.Repository<ConditionEntity, Integer>
{

    /**
     * R1 lists each distinct price, manufacturer and assortment combination. R2 picks, for each
     * combination, the id of its row with the latest CREATED_DATE. The DELETED filter is applied
     * only after that pick, so a combination whose newest row is deleted is dropped entirely
     * rather than falling back to an older row.
     */
    @Query(value = """
        WITH
        R1 AS (
            SELECT DISTINCT M.PREIS,M.HERSTELLER,M.SORTIMENT
            FROM PS_KOND_MATRIX M
            ORDER BY M.HERSTELLER,M.SORTIMENT,M.PREIS
        ),
        R2 AS (
            SELECT (
                SELECT FIRST 1 M.ID
                FROM PS_KOND_MATRIX M
                WHERE M.PREIS = R1.PREIS AND M.HERSTELLER = R1.HERSTELLER AND M.SORTIMENT = R1.SORTIMENT
                ORDER BY M.CREATED_DATE DESC
            ) as ID
            FROM R1
        )
        SELECT M.ID,M.PREIS,M.HERSTELLER,M.SORTIMENT,M.PRIO,M.RABATT,M.PRVERW,M.ZPRVERW,M.ZUS_KON,M.ZSKONTO,M.ZENTWBON,M.NO_CALCULATION
        FROM PS_KOND_MATRIX M
        INNER JOIN R2 ON M.ID = R2.ID
        WHERE M.DELETED = 0
        ORDER BY M.PRIO DESC,M.HERSTELLER ASC,M.SORTIMENT ASC,M.PREIS ASC
        """, nativeQuery = true)
    List<ConditionEntity> selectCurrentConditions();
}

-- Server tables that trSendDB fills: track points and route status changes of each object.
CREATE TABLE IF NOT EXISTS kvttrac (
    kodobj INT,
    ntrc INT,
    dttm DATETIME,
    coord_x DOUBLE,
    coord_y DOUBLE,
    speed DOUBLE,
    sat INT
);

CREATE TABLE IF NOT EXISTS kvtTracStatus (
    kodobj INT,
    ntrc INT,
    dttm DATETIME,
    oper INT,
    stat INT
);

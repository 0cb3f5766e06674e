-- Source of the packaged database fihv5.db that DataBaseHelper copies from the assets.
-- Tables and columns are the ones ScenariosManager and VideoManager read and write
-- (DbManager and VideoDbManager create their own tables in their own files).
-- Build: sqlite3 src/main/assets/fihv5.db < src/main/assets/fihv5.sql

-- Online scenarios that were opened or listed (createScenario, registerOpen, favourites).
CREATE TABLE Scenarios (
    id TEXT PRIMARY KEY,
    title TEXT,
    filename TEXT,
    server TEXT,
    nickname TEXT,
    date_folder TEXT,
    holes INTEGER,
    date_create INTEGER,
    date_access INTEGER,
    is_mine INTEGER DEFAULT 0,
    is_fav INTEGER DEFAULT 0
);

-- Hole rectangles of downloaded scenarios (saveScenarioRects, getScenarioRect).
CREATE TABLE ScenariosRect (
    id INTEGER PRIMARY KEY,
    id_scenario TEXT,
    hole INTEGER,
    left INTEGER,
    top INTEGER,
    right INTEGER,
    bottom INTEGER
);

-- The user's own scenarios (createMyScenario, getMyScenario(s), delMyScenario).
CREATE TABLE MyScenarios (
    id INTEGER PRIMARY KEY,
    scenarioId TEXT,
    numHoles INTEGER,
    date_create INTEGER,
    date_access INTEGER
);

-- Hole rectangles of the user's own scenarios (addMyScenarioRects, getMyScenarioRect).
CREATE TABLE MyScenariosRect (
    id INTEGER PRIMARY KEY,
    id_scenario TEXT,
    hole INTEGER,
    left INTEGER,
    top INTEGER,
    right INTEGER,
    bottom INTEGER
);

-- Saved pictures (addCreation, getMyCreations, delCreation).
CREATE TABLE Creations (
    id INTEGER PRIMARY KEY,
    path TEXT,
    date_create INTEGER
);

-- Purchase flags read by key (hasCreateOwn, hasNoAds, hasBuyAll and their setters).
CREATE TABLE Purchases (
    key TEXT PRIMARY KEY,
    active INTEGER
);

INSERT INTO Purchases (key, active) VALUES ('CREATEOWN', 0);
INSERT INTO Purchases (key, active) VALUES ('NOADS', 0);
INSERT INTO Purchases (key, active) VALUES ('ALLVIDS', 0);

-- Videos (getVideos, getVideo, addVideo, setBought, setNotBought).
-- face_coords: crop x, crop y, crop width, crop height, target width, target height
-- (CreateVideoTask), matching the hole of facescenario.png in the video zip.
CREATE TABLE Videos (
    id INTEGER PRIMARY KEY,
    title TEXT,
    preview TEXT,
    thumbnail TEXT,
    zipfile TEXT,
    free INTEGER,
    order_field INTEGER,
    big_thumbnail TEXT,
    face_coords TEXT,
    bought INTEGER DEFAULT 0
);

INSERT INTO Videos (id, title, preview, thumbnail, zipfile, free, order_field, big_thumbnail, face_coords, bought)
VALUES (1, 'Beach Walk', 'http://videos.scenario-host.example/watch?v=video1', '1_thumb.jpg',
        'http://videos.scenario-host.example/videos/1.zip', 0, 3, '1_thumb.jpg', '120,50,80,100,40,50', 0);
INSERT INTO Videos (id, title, preview, thumbnail, zipfile, free, order_field, big_thumbnail, face_coords, bought)
VALUES (2, 'Space Ride', 'http://videos.scenario-host.example/watch?v=video2', '2_thumb.jpg',
        'http://videos.scenario-host.example/videos/2.zip', 0, 2, '2_thumb.jpg', '120,50,80,100,40,50', 0);
INSERT INTO Videos (id, title, preview, thumbnail, zipfile, free, order_field, big_thumbnail, face_coords, bought)
VALUES (3, 'Dance Floor', 'http://videos.scenario-host.example/watch?v=video3', '3_thumb.jpg',
        'http://videos.scenario-host.example/videos/3.zip', 0, 1, '3_thumb.jpg', '120,50,80,100,40,50', 0);

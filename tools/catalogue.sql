-- The bundled card catalogue (src/main/assets/singles.sqlite) as text. tools/catalogue.sh builds
-- the database from this file; FixtureCatalogue reads it read-only.
--
-- Sample data only: the connected set Pitch Black with main, full-art, promo and extra-promo
-- printings, a promo of another set listed under Pitch Black through related_card, a name that is
-- also in another set (Pikachu), and a 30th Classic Collection card. Ids are lowercase UUIDs.
-- search_text is lowercase: name, number, set, finish, rarity, language and any related set.

CREATE TABLE card (
    id TEXT PRIMARY KEY NOT NULL,
    name TEXT NOT NULL,
    set_name TEXT NOT NULL,
    number TEXT NOT NULL,
    language TEXT NOT NULL,
    finish TEXT NOT NULL,
    rarity TEXT NOT NULL,
    -- main, full_art, promo or extra_promo
    section TEXT NOT NULL,
    search_text TEXT NOT NULL
);

-- Printings whose artwork the server serves (GET /api/art/<card_id>.png); the others have
-- packaged art in cards/pitch-black/<card_id>.img or none at all.
CREATE TABLE remote_art (card_id TEXT PRIMARY KEY NOT NULL REFERENCES card(id));

-- A printing filed under another set that is also listed in this set.
CREATE TABLE related_card (
    card_id TEXT PRIMARY KEY NOT NULL REFERENCES card(id),
    set_name TEXT NOT NULL
);

-- Saved market prices: market EU (euro cents) or US (dollar cents), day as yyyy-MM-dd.
CREATE TABLE observation (
    card_id TEXT NOT NULL REFERENCES card(id),
    market TEXT NOT NULL,
    day TEXT NOT NULL,
    amount_minor INTEGER NOT NULL,
    PRIMARY KEY (card_id, market, day)
);

INSERT INTO card VALUES
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'Umbreon', 'Pitch Black', '012/165', 'English', 'Standard', 'Rare', 'main',
 'umbreon 012/165 pitch black standard rare english'),
('62228c4e-e8b0-4a14-9d40-f8ff0f59c576', 'Umbreon', 'Pitch Black', '012/165', 'English', 'Reverse Holo', 'Rare', 'main',
 'umbreon 012/165 pitch black reverse holo rare english'),
('16c6d498-bb8f-4b30-b5a1-07151c94b4c1', 'Umbreon', 'Pitch Black', '012/165', 'English', 'Staff Stamp', 'Rare', 'extra_promo',
 'umbreon 012/165 pitch black staff stamp rare english'),
('77cc72dd-9cb7-4b52-b3f1-ffe33c8a12b7', 'Pikachu', 'Pitch Black', '025/165', 'English', 'Standard', 'Common', 'main',
 'pikachu 025/165 pitch black standard common english'),
('11b127d4-49da-427c-91e6-e9485c854944', 'Pikachu', 'Pitch Black', '025/165', 'English', 'Reverse Holo', 'Common', 'main',
 'pikachu 025/165 pitch black reverse holo common english'),
('be245948-32be-4044-a548-1a75bec8312d', 'Gengar', 'Pitch Black', '094/165', 'English', 'Holo', 'Double Rare', 'main',
 'gengar 094/165 pitch black holo double rare english'),
('7fa80c64-e5b4-4a5d-93cf-924f50a3c386', 'Houndour', 'Pitch Black', '101/165', 'English', 'Standard', 'Common', 'main',
 'houndour 101/165 pitch black standard common english'),
('22789cd4-61fc-4120-80e5-a3cd02aa6a4e', 'Umbreon', 'Pitch Black', '170/165', 'English', 'Standard', 'Illustration Rare', 'full_art',
 'umbreon 170/165 pitch black standard illustration rare english'),
('74e34eb2-7876-4aaf-a19a-07c4446dd6a5', 'Gengar', 'Black Star Promos', 'SVP 094', 'English', 'Standard', 'Promo', 'promo',
 'gengar svp 094 black star promos standard promo english pitch black'),
('a53e29f0-1a31-4b2b-918c-eda6df45936f', 'Pikachu', 'Scarlet Sky', '045/198', 'English', 'Standard', 'Common', 'main',
 'pikachu 045/198 scarlet sky standard common english'),
('46be00ec-580f-4f66-9c1c-08364a193bbb', 'Charizard', '30th Classic Collection', '004', 'English', 'Holo', 'Classic Collection', 'main',
 'charizard 004 30th classic collection holo classic collection english');

INSERT INTO remote_art VALUES
('be245948-32be-4044-a548-1a75bec8312d'),
('a53e29f0-1a31-4b2b-918c-eda6df45936f');

INSERT INTO related_card VALUES
('74e34eb2-7876-4aaf-a19a-07c4446dd6a5', 'Pitch Black');

INSERT INTO observation VALUES
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'EU', '2025-05-01', 410),
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'EU', '2025-05-02', 425),
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'EU', '2025-05-03', 398),
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'EU', '2025-05-04', 440),
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'EU', '2025-05-05', 450),
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'US', '2025-05-01', 480),
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'US', '2025-05-02', 470),
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'US', '2025-05-03', 495),
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'US', '2025-05-04', 510),
('cd22667b-badb-4c7e-a275-25ca8e12a172', 'US', '2025-05-05', 505),
('62228c4e-e8b0-4a14-9d40-f8ff0f59c576', 'EU', '2025-05-03', 690),
('62228c4e-e8b0-4a14-9d40-f8ff0f59c576', 'EU', '2025-05-05', 720),
('77cc72dd-9cb7-4b52-b3f1-ffe33c8a12b7', 'EU', '2025-05-01', 120),
('77cc72dd-9cb7-4b52-b3f1-ffe33c8a12b7', 'EU', '2025-05-03', 115),
('77cc72dd-9cb7-4b52-b3f1-ffe33c8a12b7', 'EU', '2025-05-05', 130),
('77cc72dd-9cb7-4b52-b3f1-ffe33c8a12b7', 'US', '2025-05-02', 150),
('77cc72dd-9cb7-4b52-b3f1-ffe33c8a12b7', 'US', '2025-05-04', 145),
('be245948-32be-4044-a548-1a75bec8312d', 'EU', '2025-05-02', 1890),
('be245948-32be-4044-a548-1a75bec8312d', 'EU', '2025-05-03', 1950),
('be245948-32be-4044-a548-1a75bec8312d', 'EU', '2025-05-04', 1875),
('be245948-32be-4044-a548-1a75bec8312d', 'EU', '2025-05-05', 2010),
('22789cd4-61fc-4120-80e5-a3cd02aa6a4e', 'US', '2025-05-01', 8900),
('22789cd4-61fc-4120-80e5-a3cd02aa6a4e', 'US', '2025-05-05', 9250),
('a53e29f0-1a31-4b2b-918c-eda6df45936f', 'EU', '2025-05-01', 90),
('a53e29f0-1a31-4b2b-918c-eda6df45936f', 'EU', '2025-05-04', 95),
('46be00ec-580f-4f66-9c1c-08364a193bbb', 'US', '2025-05-02', 2400),
('46be00ec-580f-4f66-9c1c-08364a193bbb', 'US', '2025-05-05', 2550);

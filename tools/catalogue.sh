#!/bin/sh
# Rebuilds the bundled catalogue and its placeholder images from text:
#   src/main/assets/singles.sqlite        from tools/catalogue.sql
#   src/main/assets/cards/pitch-black/    packaged art (PNG bytes under an .img name) for the
#                                         printings without remote art: one solid card shape each,
#                                         with the card's name and number printed on it
#   src/main/assets/era-logos/            set and era logos (one solid shape each)
#   src/main/assets/dex/image-unavailable.png
# Needs sqlite3 and ImageMagick's convert. .ci/run does not call this; the outputs are committed.
set -e
cd "$(dirname "$0")/.."
assets=src/main/assets
font=/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf

rm -f "$assets/singles.sqlite"
sqlite3 "$assets/singles.sqlite" < tools/catalogue.sql

# Packaged art: id, fill colour, name, number.
mkdir -p "$assets/cards/pitch-black"
while IFS='|' read -r id fill name number; do
    convert -size 240x336 xc:white -fill "$fill" -draw "roundrectangle 6,6 233,329 14,14" \
        -font "$font" -fill black -pointsize 30 -annotate +22+60 "$name" \
        -pointsize 22 -annotate +22+312 "$number" \
        -strip "png:$assets/cards/pitch-black/$id.img"
done <<'LIST'
cd22667b-badb-4c7e-a275-25ca8e12a172|#f2d16b|Umbreon|012/165
62228c4e-e8b0-4a14-9d40-f8ff0f59c576|#9fd3f0|Umbreon|012/165
16c6d498-bb8f-4b30-b5a1-07151c94b4c1|#c9b3f2|Umbreon|012/165
77cc72dd-9cb7-4b52-b3f1-ffe33c8a12b7|#f7e07a|Pikachu|025/165
11b127d4-49da-427c-91e6-e9485c854944|#a6e3b8|Pikachu|025/165
22789cd4-61fc-4120-80e5-a3cd02aa6a4e|#f0a98f|Umbreon|170/165
74e34eb2-7876-4aaf-a19a-07c4446dd6a5|#b9a3d9|Gengar|SVP 094
46be00ec-580f-4f66-9c1c-08364a193bbb|#f59b6b|Charizard|004
LIST

# Logos: path, size, fill, shape.
mkdir -p "$assets/era-logos"
convert -size 240x90 xc:none -fill '#7792db' -draw "roundrectangle 4,4 235,85 20,20" \
    -quality 80 -strip "webp:$assets/era-logos/wizards-era.webp"
convert -size 240x90 xc:none -fill '#ff9a87' -draw "roundrectangle 4,4 235,85 20,20" \
    -strip "png:$assets/era-logos/scarlet-violet.png"
convert -size 240x90 xc:none -fill '#2b2b3a' -draw "ellipse 120,45 110,40 0,360" \
    -strip "png:$assets/era-logos/pitch-black.png"
convert -size 240x90 xc:none -fill '#e0524a' -draw "ellipse 120,45 110,40 0,360" \
    -strip "png:$assets/era-logos/scarlet-sky.png"

mkdir -p "$assets/dex"
convert -size 160x160 xc:none -fill '#c8d0dc' -draw "circle 80,80 80,8" \
    -strip "png:$assets/dex/image-unavailable.png"

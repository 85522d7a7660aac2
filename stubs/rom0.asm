; Stand-in for the arcade program (rom0.bin), which can't be had: a small maze game of its own,
; not the original program, written for the board that GameLogic.java describes.
; Assemble with Debian's pasmo:  pasmo stubs/rom0.asm stubs/rom0.bin
;
; Boot: blank tiles, the title header from 3715h-371Eh (the canvas writes it there; tile 43D4h-k
; takes byte 3715h+k), score and high score tiles, attract mode (4E00h = 1, 4E14h = 0).
; Attract mode: the start button begins a game when the DIP switches say free play.
; A game: the ready text for two seconds ('R' on 4252h), then a lattice maze full of dots; the
; player moves one tile every eight frames the way the key byte points, a dot adds 10 to the BCD
; score. Each of the three lives lasts ten seconds; after the last one the game goes back to
; attract mode. Every tile holds code 40h, so the canvas fills it with its colour.
; Sounds: 2 (bit 3 of 4EBCh) for a dot, 3 (bit 4 of 4EBCh) once when a life ends, and the loop 10
; (bit 3 of 4EBDh) while a game is played.

TILES   equ 4000h
COLOURS equ 4400h
TITLE   equ 3715h
IN0     equ 5000h               ; keys, active low: bit 0 up, 1 left, 2 right, 3 down
ENABLE  equ 5000h               ; bit 0 enables the VBLANK interrupt
IN1     equ 5040h               ; bit 5 start, active low
DIP     equ 5080h               ; bits 0-1: 0 free play

MODE    equ 4E00h               ; 1 attract, 3 playing
LIVES   equ 4E14h
SCORE   equ 4E80h               ; BCD, low byte first
HISCORE equ 4E88h
SOUND0  equ 4EBCh
SOUND1  equ 4EBDh
ACTOR   equ 4FFEh               ; code and colour of the player's actor
ACTORXY equ 506Eh               ; its x and y

PLAYER  equ 4C00h               ; tile address of the player
MOVET   equ 4C02h               ; frames to the next step
READYT  equ 4C03h               ; frames of the ready text left
DEADT   equ 4C04h               ; frames after a life ended
LIFET   equ 4C05h               ; frames of the life left (word)

BLANK   equ 40h                 ; the tile code of every cell
C_EMPTY equ 0Ah                 ; colours: black, cyan, pink, yellow, red, white
C_WALL  equ 05h
C_DOT   equ 03h
C_PLAYER equ 09h
C_READY equ 01h
C_TEXT  equ 0Fh
START   equ TILES + 17 * 32 + 16
LIFETIME equ 600
DEATH   equ 60

        org 0
        di
        ld sp,4FF0h
        im 2
        ld hl,TILES             ; blank tiles
        ld de,TILES + 1
        ld bc,03FFh
        ld (hl),BLANK
        ldir
        ld hl,COLOURS
        ld de,COLOURS + 1
        ld bc,03FFh
        ld (hl),C_EMPTY
        ldir
        ld hl,4800h             ; clear RAM
        ld de,4801h
        ld bc,07FFh
        ld (hl),0
        ldir
        ld hl,TITLE             ; the title header
        ld de,43D4h
        ld b,10
header: ld a,(hl)
        ld (de),a
        set 2,d
        ld a,C_TEXT
        ld (de),a
        res 2,d
        inc hl
        dec de
        djnz header
        call draw_scores
        ld a,1
        ld (MODE),a
        ld a,vectors / 256
        ld i,a
        ld a,vectors MOD 256
        out (0),a
        ld a,1
        ld (ENABLE),a
        ei
main:   halt
        call tick
        jr main

isr:    ei
        reti

tick:   ld hl,SOUND0
        res 4,(hl)              ; the life-end sound is a one-shot
        ld a,(MODE)
        cp 3
        jr z,play
        ld a,(IN1)              ; attract mode
        bit 5,a
        ret nz
        ld a,(DIP)
        and 3
        ret nz

new_game:
        ld a,3
        ld (MODE),a
        ld (LIVES),a
        ld hl,0
        ld (SCORE),hl
        ld (SCORE + 1),hl
        call draw_scores
        ld hl,TILES + 2 * 32    ; clear the maze area
        ld bc,28 * 32
ng_clr: ld (hl),BLANK
        set 2,h
        ld (hl),C_EMPTY
        res 2,h
        inc hl
        dec bc
        ld a,b
        or c
        jr nz,ng_clr
        ld hl,4252h             ; READY, left to right
        ld de,ready
        ld b,5
ng_rdy: ld a,(de)
        ld (hl),a
        set 2,h
        ld (hl),C_READY
        res 2,h
        inc de
        push de
        ld de,-32
        add hl,de
        pop de
        djnz ng_rdy
        ld a,120
        ld (READYT),a
        ld a,8
        ld (MOVET),a
        ld hl,C_PLAYER * 256 + 40h
        ld (ACTOR),hl
        ret

play:   ld hl,READYT
        ld a,(hl)
        or a
        jr z,dying
        dec (hl)
        ret nz
        call draw_maze          ; the ready text is over
        ld hl,SOUND1
        set 3,(hl)
        jr new_life

dying:  ld hl,DEADT
        ld a,(hl)
        or a
        jr z,living
        dec (hl)
        ret nz
        ld hl,LIVES
        dec (hl)
        jr z,game_over
        ld hl,(PLAYER)
        set 2,h
        ld (hl),C_EMPTY
new_life:
        ld hl,START
        ld (PLAYER),hl
        set 2,h
        ld (hl),C_PLAYER
        ld hl,LIFETIME
        ld (LIFET),hl
        jp place_actor

game_over:
        ld a,1
        ld (MODE),a
        ld hl,SOUND1
        res 3,(hl)
        ret

living: ld hl,(LIFET)
        dec hl
        ld (LIFET),hl
        ld a,h
        or l
        jr nz,moving
        ld a,DEATH
        ld (DEADT),a
        ld hl,SOUND0
        set 4,(hl)
        ret

moving: ld hl,MOVET
        dec (hl)
        ret nz
        ld (hl),8
        ld a,(IN0)
        ld de,-1
        rrca
        jr nc,step              ; up
        ld de,32
        rrca
        jr nc,step              ; left
        ld de,-32
        rrca
        jr nc,step              ; right
        ld de,1
        rrca
        ret c                   ; down
step:   ld hl,(PLAYER)
        push hl
        add hl,de
        set 2,h
        ld a,(hl)
        pop de
        cp C_WALL
        ret z
        ld (hl),C_PLAYER
        res 2,h
        ld (PLAYER),hl
        ex de,hl
        set 2,h
        ld (hl),C_EMPTY
        cp C_DOT
        call z,eat_dot

; Actor x = 8 * row + 11 and y = 4 - 8 * column (mod 256) for the player's tile (row 0-31 of
; 32-tile rows, column 0-31 within the row).
place_actor:
        ld hl,(PLAYER)
        ld a,l
        and 31
        add a,a
        add a,a
        add a,a
        neg
        add a,4
        ld (ACTORXY + 1),a
        add hl,hl
        add hl,hl
        add hl,hl
        ld a,h
        add a,a
        add a,a
        add a,a
        add a,11
        ld (ACTORXY),a
        ret

eat_dot:
        ld hl,SOUND0
        set 3,(hl)
        ld hl,SCORE
        ld a,(hl)
        add a,10h
        daa
        ld (hl),a
        inc hl
        ld a,(hl)
        adc a,0
        daa
        ld (hl),a
        inc hl
        ld a,(hl)
        adc a,0
        daa
        ld (hl),a
        ld de,HISCORE + 2          ; the high score follows a higher score
        ld b,3
ed_cmp: ld a,(de)
        cp (hl)
        jr c,ed_high
        jr nz,draw_scores
        dec hl
        dec de
        djnz ed_cmp
        jr draw_scores
ed_high:
        ld hl,SCORE
        ld de,HISCORE
        ld bc,3
        ldir

draw_scores:
        ld hl,SCORE + 2
        ld de,43F7h + 5
        call draw_bcd
        ld hl,HISCORE + 2
        ld de,43EDh + 5

; Six digit tiles from the highest (DE) down, for the BCD bytes from the highest (HL) down;
; leading zeros are blank.
draw_bcd:
        ld b,3
        ld c,1
db_byte:
        ld a,(hl)
        rrca
        rrca
        rrca
        rrca
        call db_digit
        ld a,(hl)
        call db_digit
        dec hl
        djnz db_byte
        ret
db_digit:
        and 0Fh
        jr nz,db_show
        bit 0,c
        jr z,db_show
        ld a,BLANK
        jr db_put
db_show:
        ld c,0
db_put: ld (de),a
        dec de
        ret

; Rows 2-29 of tile memory, columns 1-31: walls round the edge and blocks of 2 by 2 between
; corridors on the rows 3n+2 and the columns 3n+1; dots on every corridor tile.
draw_maze:
        ld hl,TILES + 2 * 32
        ld d,2
dm_row: ld e,0
dm_col: ld a,e
        or a
        jr z,dm_next
        call maze_colour
        ld (hl),BLANK
        set 2,h
        ld (hl),a
        res 2,h
dm_next:
        inc hl
        inc e
        ld a,e
        cp 32
        jr nz,dm_col
        inc d
        ld a,d
        cp 30
        jr nz,dm_row
        ret

maze_colour:
        ld a,d
        cp 2
        jr z,mc_wall
        cp 29
        jr z,mc_wall
        ld a,e
        cp 1
        jr z,mc_wall
        cp 31
        jr z,mc_wall
        ld a,d
        call mod3
        cp 2
        jr z,mc_path
        ld a,e
        call mod3
        cp 1
        jr z,mc_path
mc_wall:
        ld a,C_WALL
        ret
mc_path:
        ld a,C_DOT
        ret

mod3:   sub 3
        jr nc,mod3
        add a,3
        ret

ready:  db "READY"

vectors:
        dw isr

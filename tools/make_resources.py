"""Writes every resource file of the game into src/main/resources.

Run from anywhere: python3 tools/make_resources.py
Each module below gives files() -> {jar path without the leading '/': bytes}.
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import match_resources  # noqa: E402  (GameCanvas: the match)
import menu_resources  # noqa: E402  (TournamentCanvas: menus, texts, teams, tournament)

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for module in (menu_resources, match_resources):
        for name, data in sorted(module.files().items()):
            with open(os.path.join(OUT, name), 'wb') as f:
                f.write(data)

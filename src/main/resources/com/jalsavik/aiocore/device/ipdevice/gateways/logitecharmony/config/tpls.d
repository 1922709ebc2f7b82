# device type on the hub, in lower case = remote templates for it; used when neither the template
# server nor the local copy of its list can be read
television=tv
projector=tv
stereoreceiver=avr
amplifier=avr
dvd=player
settopbox=stb

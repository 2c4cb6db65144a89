// Risultati delle gare passate.
const STORICO = [
  { id: "2020-lago-verde-individuale", vincitore: "Mario Rossi" },
  { id: "2020-laghetto-del-sole-terne", vincitore: "Squadra Sole" }
];

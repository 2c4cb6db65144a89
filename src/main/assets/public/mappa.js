// Gare sulla mappa: una per riga.
const GARE_MAPPA = [
  { data: "2020-03-08", sede: "Lago Verde", categoria: "Individuale" },
  { data: "2020-05-10", dataFine: "2020-05-11", sede: "Laghetto del Sole", categoria: "Terne", locandina: "locandine/sole-2020.jpg" },
  { data: "2035-04-14", dataFine: "2035-04-15", sede: "Lago Azzurro", categoria: "Coppie", locandina: "locandine/azzurro-2035.jpg" },
  { data: "2035-06-09", sede: "Lago Verde", categoria: "Individuale" }
];
